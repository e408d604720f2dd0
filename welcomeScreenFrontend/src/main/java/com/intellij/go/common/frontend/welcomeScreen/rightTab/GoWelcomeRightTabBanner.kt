/*
 * Lays out one promotion card for the welcome screen's right tab and logs its usage events, each
 * tagged with the promotion kind: shown when the card enters composition, closed from the ×,
 * clicked from the action button. Colours follow JewelTheme.isDark, and what closing and the
 * button actually do is left to the caller's callbacks.
 */
package com.intellij.go.common.frontend.welcomeScreen.rightTab

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.intellij.go.frontback.statistics.GoWelcomeScreenTabUsageCollector.BANNER_CLICKED
import com.intellij.go.frontback.statistics.GoWelcomeScreenTabUsageCollector.BANNER_CLOSED
import com.intellij.go.frontback.statistics.GoWelcomeScreenTabUsageCollector.BANNER_SHOWN
import com.intellij.go.frontback.statistics.GoWelcomeScreenTabUsageCollector.PromotionBanner
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** A promotion banner: picture with a close button, title, text and an action button. */
@Composable
fun GoWelcomeRightTabBanner(
  modifier: Modifier,
  bannerPainter: Painter,
  bannerDescription: String,
  onClose: () -> Unit,
  titleText: String,
  mainText: String,
  buttonText: String,
  bannerWidth: Dp,
  onButtonClick: () -> Unit,
  promotionKind: PromotionBanner,
) {
  // Keyed on the kind, so the shown event is logged once per entry into composition or change of
  // kind, not on every recomposition.
  LaunchedEffect(promotionKind) { BANNER_SHOWN.log(null, promotionKind) }
  val dark = JewelTheme.isDark
  val textColor = if (dark) Color(0xFFDFE1E5) else Color(0xFF1E1F22)
  Column(
    modifier.width(bannerWidth).background(if (dark) Color(0xFF2B2D30) else Color(0xFFF7F8FA)).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    Box {
      // The picture has no description because it is decorative; screen readers and semantics
      // lookups reach the close control through that control's own description.
      Image(bannerPainter, null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
      BasicText(
        "×",
        Modifier.align(Alignment.TopEnd).semantics { contentDescription = bannerDescription }
          .clickable { BANNER_CLOSED.log(null, promotionKind); onClose() }.padding(horizontal = 8.dp),
        style = TextStyle(textColor, 18.sp),
      )
    }
    BasicText(titleText, style = TextStyle(textColor, 14.sp, FontWeight.Bold))
    BasicText(mainText, style = TextStyle(textColor, 13.sp))
    BasicText(
      buttonText,
      Modifier.clickable { BANNER_CLICKED.log(null, promotionKind); onButtonClick() }
        .background(Color(0xFF3574F0), RoundedCornerShape(4.dp)).padding(horizontal = 12.dp, vertical = 6.dp),
      style = TextStyle(Color.White, 13.sp),
    )
  }
}
