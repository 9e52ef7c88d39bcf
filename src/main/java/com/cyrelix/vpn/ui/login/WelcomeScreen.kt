/*
 * Draws the entry screen shown before sign-in: an illustration plus two buttons that only forward
 * taps to the onLogIn and onJoin callbacks, holding no state of their own. WelcomeScreen picks a
 * layout from the adaptive info it is given. That is either a phone column with the image above a
 * row of buttons, or TabletWelcomeContent, which measures its own width to choose between
 * side-by-side panes and a centred stack. The three image composables draw the same drawable with
 * different clipping and scaling. Both buttons fit their label through AutoShrinkText, which
 * shrinks the font across layout passes until the single line fits.
 */
package com.cyrelix.vpn.ui.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.ui.adaptive.CyreLixAdaptiveInfo
import com.cyrelix.vpn.ui.adaptive.limitWidthOnWideScreen

/**
 * These colours are used only on this screen; the join label colour has the same value as the
 * background.
 */
private val WelcomeBackground = Color(0xFF09090B)
private val WelcomeBorder = Color(0xFF646464)
private val WelcomeJoinFill = Color(0xFFC8FA43)
private val WelcomeJoinText = Color(0xFF09090B)

private val WelcomeButtonWidth = 180.dp

private val WelcomeButtonHeight = 80.dp

/**
 * The 40dp radius is half the 80dp button height, so the buttons get fully round ends; the same
 * radius rounds the image corners.
 */
private val WelcomeImageRadius = 40.dp

private val WelcomeTopInset = 56.dp

private val WelcomeHorizontalInset = 21.dp

private val WelcomeButtonsTopGap = 32.dp

/**
 * Caps the tablet content width; TabletWelcomeContent measures the width left after this cap and
 * its horizontal padding.
 */
private val WelcomeTabletMaxWidth = 980.dp

private val WelcomeTabletImageMaxHeight = 560.dp

private val WelcomeTabletImageMaxWidth = 620.dp

/**
 * Limits for short windows. With WelcomeImage's 0.76 aspect ratio, 260dp wide would need about
 * 342dp tall, so the 340dp height cap wins and the image ends up about 258 by 340dp.
 */
private val WelcomeShortImageMaxHeight = 340.dp

private val WelcomeShortImageMaxWidth = 260.dp

private val WelcomeTabletPanelGap = 48.dp

@Composable
fun WelcomeScreen(
    onLogIn: () -> Unit,
    onJoin: () -> Unit,
    adaptiveInfo: CyreLixAdaptiveInfo = CyreLixAdaptiveInfo.compact,
    topBar: @Composable () -> Unit = {},
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(WelcomeBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        // The top bar shares the outer Box with the content instead of sitting above it, so it
        // takes no space; the content keeps clear of it only through its own top padding (56dp on
        // phones, 20dp on tablets).
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = WelcomeHorizontalInset, vertical = 12.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            topBar()
        }

        // The parameter defaults to the compact info, so callers that pass nothing get the phone
        // column.
        if (adaptiveInfo.isWideLayout) {
            // The padding here shrinks the width TabletWelcomeContent sees. A 1000dp window is
            // capped at 980dp, minus 48dp each side, leaving 884dp, which is enough for two panes.
            // An 800dp window leaves 704dp, below the 720dp threshold, so it gets the stacked
            // column.
            TabletWelcomeContent(
                onLogIn = onLogIn,
                onJoin = onJoin,
                compactHeight = adaptiveInfo.isCompactHeight,
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = WelcomeTabletMaxWidth)
                    .fillMaxSize()
                    .padding(
                        horizontal = if (adaptiveInfo.isCompactHeight) 28.dp else 48.dp,
                    )
                    .padding(
                        top = 20.dp,
                        bottom = if (adaptiveInfo.isCompactHeight) 16.dp else 40.dp,
                    ),
            )
        } else {
            // fillMaxSize comes after the width-limiting modifier, so it fills whatever
            // constraints that modifier leaves rather than overriding them.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .limitWidthOnWideScreen(adaptiveInfo, 760.dp)
                    .fillMaxSize()
                    .padding(horizontal = WelcomeHorizontalInset),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // FillWidth keeps the image's own proportions, so its height follows the column
                // width and nothing caps it here.
                WelcomePhoneImage(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = WelcomeTopInset),
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = WelcomeButtonsTopGap),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    WelcomeActionButtons(
                        onLogIn = onLogIn,
                        onJoin = onJoin,
                        horizontal = true,
                    )
                }
            }
        }
    }
}

@Composable
private fun TabletWelcomeContent(
    onLogIn: () -> Unit,
    onJoin: () -> Unit,
    compactHeight: Boolean,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        // maxWidth is measured inside the padding the caller applied. Short windows switch to two
        // panes at 560dp instead of 720dp, because stacking the image over the buttons would need
        // more height.
        val useTwoPane = maxWidth >= if (compactHeight) 560.dp else 720.dp
        val imageMaxHeight = if (compactHeight) WelcomeShortImageMaxHeight else WelcomeTabletImageMaxHeight

        if (useTwoPane) {
            // Weights 0.88 and 1.12 sum to 2, giving the buttons 44% and the image 56% of the
            // width left after the 48dp gap. At 884dp that is about 368dp and 468dp.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(WelcomeTabletPanelGap),
            ) {
                Box(
                    modifier = Modifier
                        .weight(0.88f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        WelcomeActionButtons(
                            onLogIn = onLogIn,
                            onJoin = onJoin,
                            horizontal = false,
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .weight(1.12f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // Short windows get the fixed-ratio, size-capped image; taller ones get the
                    // cropped image that fills the pane height, up to 620dp wide.
                    if (compactHeight) {
                        WelcomeImage(
                            modifier = Modifier
                                .widthIn(max = WelcomeShortImageMaxWidth)
                                .heightIn(max = imageMaxHeight),
                            crop = false,
                        )
                    } else {
                        WelcomeDesktopImage(
                            modifier = Modifier
                                .fillMaxHeight()
                                .widthIn(max = WelcomeTabletImageMaxWidth)
                                .fillMaxWidth(),
                        )
                    }
                }
            }
        } else {
            // In the stacked fallback, the image height is capped so the buttons below it, after
            // the 32dp gap, still have room.
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                WelcomeImage(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = imageMaxHeight),
                    crop = false,
                )
                Spacer(modifier = Modifier.height(WelcomeButtonsTopGap))
                WelcomeActionButtons(
                    onLogIn = onLogIn,
                    onJoin = onJoin,
                    horizontal = false,
                )
            }
        }
    }
}

@Composable
private fun WelcomeActionButtons(
    onLogIn: () -> Unit,
    onJoin: () -> Unit,
    horizontal: Boolean,
) {
    // Both layouts keep Log in before Join; the row sets them side by side 8dp apart, and the
    // column stacks them with the same gap.
    if (horizontal) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WelcomeLogInButton(onLogIn)
            WelcomeJoinButton(onJoin)
        }
    } else {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            WelcomeLogInButton(onLogIn)
            WelcomeJoinButton(onJoin)
        }
    }
}

@Composable
private fun WelcomeLogInButton(
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .width(WelcomeButtonWidth)
            .height(WelcomeButtonHeight),
        shape = RoundedCornerShape(WelcomeImageRadius),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = Color.White,
        ),
        border = BorderStroke(1.dp, WelcomeBorder),
    ) {
        // The font shrinks no further than 15sp, and overflow is clipped, so a long translation
        // may still be cut off inside the fixed 180dp width.
        AutoShrinkText(
            text = stringResource(R.string.welcome_log_in),
            style = RemnawaveTextStyles.Button,
            minFontSizeSp = 15,
        )
    }
}

@Composable
private fun WelcomeJoinButton(
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .width(WelcomeButtonWidth)
            .height(WelcomeButtonHeight),
        shape = RoundedCornerShape(WelcomeImageRadius),
        colors = ButtonDefaults.buttonColors(
            containerColor = WelcomeJoinFill,
            contentColor = WelcomeJoinText,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
        ),
    ) {
        // Copying the colour into the style matters if the shared button style carries its own
        // colour, because Text prefers a specified style colour over the button's content colour.
        AutoShrinkText(
            text = stringResource(R.string.welcome_join),
            style = RemnawaveTextStyles.Button.copy(color = WelcomeJoinText),
            minFontSizeSp = 15,
        )
    }
}

@Composable
private fun WelcomePhoneImage(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(WelcomeImageRadius)),
    ) {
        Image(
            painter = painterResource(R.drawable.prewie),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth,
        )
    }
}

@Composable
private fun WelcomeDesktopImage(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.clip(RoundedCornerShape(WelcomeImageRadius)),
    ) {
        // Crop fills the whole box and trims the overflow, so the rounded clip always has image in
        // its corners.
        Image(
            painter = painterResource(R.drawable.prewie),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
private fun WelcomeImage(modifier: Modifier = Modifier, crop: Boolean = false) {
    Box(
        modifier = modifier
            .aspectRatio(0.76f)
            .clip(RoundedCornerShape(WelcomeImageRadius)),
    ) {
        Image(
            painter = painterResource(R.drawable.prewie),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = if (crop) ContentScale.Crop else ContentScale.FillWidth,
        )
    }
}

// Single-line text that drops its font size by 1sp per layout pass while it overflows, down to minFontSizeSp.
@Composable
private fun AutoShrinkText(
    text: String,
    style: TextStyle,
    minFontSizeSp: Int,
) {
    // The state is keyed on text, so a new label restarts from the style's full size; a change of
    // style alone keeps the shrunken size.
    var fontSize by remember(text) { mutableStateOf(style.fontSize) }

    Text(
        text = text,
        style = style.copy(fontSize = fontSize),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
        onTextLayout = { result ->
            if (result.hasVisualOverflow && fontSize.value > minFontSizeSp) {
                fontSize = (fontSize.value - 1).sp
            }
        },
    )
}
