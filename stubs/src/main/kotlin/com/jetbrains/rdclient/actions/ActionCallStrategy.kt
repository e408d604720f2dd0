// Stand-in for the IDE platform's frontend action dispatch; not the real implementation.
package com.jetbrains.rdclient.actions

/** Where a frontend action runs: on the frontend alone, on the backend, or on the frontend first with a backend check. */
enum class ActionCallStrategy { Frontend, Backend, FrontendSpeculativeWithBackendCheck }
