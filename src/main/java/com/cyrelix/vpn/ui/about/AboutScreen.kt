/*
 * Renders an about screen in Compose with a title, the app name and build version, four outlined
 * link buttons and a back button, inside a width-capped column nested in a scrolling, inset-padded
 * outer column. Each link button passes its tap to one of two helpers that fire ACTION_VIEW
 * intents through the Context captured during composition. Leaving the screen is left to the
 * caller through onBack, and the only state kept is the scroll position.
 */
package com.cyrelix.vpn.ui.about

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.BuildConfig
import com.cyrelix.vpn.R

/**
 * These spacing constants are shared by the screen and its button helper; outlineButtonCorner
 * rounds both the outlined buttons and the filled back button so their shapes match.
 */
private val screenHorizontalPadding = 24.dp
/**
 * This caps the inner column so content stays a narrow block, centred by the outer column's
 * CenterHorizontally; on a 900dp-wide screen the content is 440dp wide.
 */
private val contentMaxWidth = 440.dp
private val outlineButtonCorner = 12.dp
private val screenTopContentPadding = 40.dp
private val sectionSpacing = 40.dp
private val blockInnerSpacing = 12.dp

/**
 * onBack is called only by the bottom button, and the screen does no navigation of its own.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
) {
    // The Context is read here because LocalContext is only readable during composition, not
    // inside the onClick lambdas that use it later.
    val context = LocalContext.current
    // rememberScrollState keeps the scroll offset across recompositions, so the list does not jump
    // back to the top.
    val scroll = rememberScrollState()
    // Theme colors are read once so that all four outlined buttons share one border color and one
    // text color.
    val outline = MaterialTheme.colorScheme.outline
    val sub = MaterialTheme.colorScheme.onSurfaceVariant
    // Modifier order matters here: the inset paddings come before verticalScroll, so they stay
    // outside the scrolled viewport, while the later side, top and bottom paddings sit inside it
    // and scroll with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding()
            .verticalScroll(scroll)
            .padding(horizontal = screenHorizontalPadding)
            .padding(top = screenTopContentPadding, bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Placed after widthIn, fillMaxWidth fills the space only up to 440dp; on a narrower phone
        // it spans the width left after the two 24dp side paddings.
        Column(
            modifier = Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.about),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(modifier = Modifier.height(sectionSpacing))
            Text(
                text = stringResource(R.string.app_name),
                modifier = Modifier.fillMaxWidth(),
                color = sub,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(modifier = Modifier.height(blockInnerSpacing))
            // about_version is a format string whose argument is the build's versionName, so the
            // text follows each build without any resource edits.
            Text(
                text = stringResource(R.string.about_version, BuildConfig.VERSION_NAME),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(modifier = Modifier.height(sectionSpacing))
            AboutOutlineButton(
                text = stringResource(R.string.check_for_updates),
                onClick = { openPlayStoreListing(context) },
                outlineColor = outline,
                contentColor = sub,
            )
            Spacer(modifier = Modifier.height(12.dp))
            AboutOutlineButton(
                text = stringResource(R.string.privacy_policy),
                onClick = { openInBrowser(context, context.getString(R.string.privacy_policy_url)) },
                outlineColor = outline,
                contentColor = sub,
            )
            Spacer(modifier = Modifier.height(12.dp))
            AboutOutlineButton(
                text = stringResource(R.string.account_deletion),
                onClick = { openInBrowser(context, context.getString(R.string.account_deletion_url)) },
                outlineColor = outline,
                contentColor = sub,
            )
            Spacer(modifier = Modifier.height(12.dp))
            AboutOutlineButton(
                text = stringResource(R.string.open_source_licenses),
                onClick = { openInBrowser(context, "https://github.com/SagerNet/sing-box") },
                outlineColor = outline,
                contentColor = sub,
            )
            Spacer(modifier = Modifier.height(sectionSpacing))
            Button(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(outlineButtonCorner),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            ) {
                Text(stringResource(R.string.btn_back))
            }
        }
    }
}

/**
 * Shared style for the link buttons: a transparent fill, a 1dp border in outlineColor, and a 48dp
 * height that matches the back button.
 */
@Composable
private fun AboutOutlineButton(
    text: String,
    onClick: () -> Unit,
    outlineColor: Color,
    contentColor: Color,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        shape = RoundedCornerShape(outlineButtonCorner),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = contentColor,
        ),
        border = BorderStroke(1.dp, outlineColor),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** Opens [url] in a browser; with no browser there is nothing to open, so the tap is ignored. */
private fun openInBrowser(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
    }
}

// Tries the Play Store app first, then the web listing, then reports failure.
private fun openPlayStoreListing(context: Context) {
    // Both listing addresses are built from the running app's package name, so a build with
    // another applicationId opens its own listing.
    val pkg = context.packageName
    val marketUri = Uri.parse("market://details?id=$pkg")
    val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$pkg")
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the Context passed in is not
        // an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, marketUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    } catch (_: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, webUri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (_: ActivityNotFoundException) {
            // This is reached only when neither a store app nor a browser accepts the intent, and
            // the message is shown with the long duration.
            Toast.makeText(context, context.getString(R.string.store_open_error), Toast.LENGTH_LONG).show()
        }
    }
}
