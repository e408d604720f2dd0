// Stand-in for the IDE platform's plug-in descriptor loading; not the real implementation.
package com.intellij.ide.plugins

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.diagnostic.Logger
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** One element of an `<extensions>` block: its qualified name (namespace + tag) and its attributes. */
class ExtensionElement(val name: String, val attributes: Map<String, String>) {
  val implementationOrNull: String?
    get() = attributes["implementation"] ?: attributes["implementationClass"] ?: attributes["instance"] ?: attributes["factoryClass"]
  val implementation: String get() = implementationOrNull ?: error("$name declares no implementation")
}

class ListenerElement(val listenerClass: String, val topic: String)

/** Reads every `META-INF/plugin.xml` on the class path, as the IDE reads the descriptors of the installed plug-ins. */
object PluginDescriptorLoader {
  private val roots: List<Element> by lazy {
    // Only these files are read: xi:include and the config files of optional dependencies, which
    // the IDE also loads, are not followed.
    javaClass.classLoader.getResources("META-INF/plugin.xml").toList().map { url ->
      url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    }
  }

  val extensions: List<ExtensionElement> by lazy {
    roots.flatMap { it.children("extensions") }.flatMap { block ->
      val namespace = block.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
      block.children(null).map { ExtensionElement("$namespace.${it.tagName}", it.attributeMap()) }
    }
  }

  val projectListeners: List<ListenerElement> by lazy { listeners("projectListeners") }

  val applicationListeners: List<ListenerElement> by lazy { listeners("applicationListeners") }

  /** The extensions declared under [name] whose classes can be loaded; the others are reported and left out, as the IDE does. */
  fun extensions(name: String): List<ExtensionElement> = extensions.filter { it.name == name && it.implementationOrNull?.let(::isLoadable) != false }

  private fun isLoadable(className: String): Boolean = try {
    Class.forName(className, false, javaClass.classLoader); true
  }
  catch (e: ClassNotFoundException) {
    Logger.getInstance(PluginDescriptorLoader::class.java).error("Cannot load $className declared in plugin.xml", e); false
  }

  /** A Kotlin object's instance, or a new instance made through a constructor taking [owner] or nothing. */
  fun instantiate(className: String, owner: ComponentManager): Any {
    val cls = Class.forName(className)
    val objectInstance = runCatching { cls.getDeclaredField("INSTANCE") }.getOrNull()?.takeIf { it.type == cls }
    return objectInstance?.get(null) ?: owner.instantiate(cls)
  }

  private fun listeners(tag: String) = roots.flatMap { it.children(tag) }.flatMap { it.children("listener") }
    .map { ListenerElement(it.getAttribute("class"), it.getAttribute("topic")) }.filter { isLoadable(it.listenerClass) }

  private fun Element.children(tag: String?): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }
    .filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private fun Element.attributeMap(): Map<String, String> = (0 until attributes.length).associate {
    attributes.item(it).nodeName to attributes.item(it).nodeValue
  }
}
