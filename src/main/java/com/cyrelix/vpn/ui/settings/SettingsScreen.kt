/*
 * Draws a settings screen in Jetpack Compose as one centered, scrollable column holding an account
 * block, two connection switches, an about button and a row with back and log-out buttons. When
 * the screen enters composition, a LaunchedEffect loads the subscription through the container's
 * use case and writes the email, the plan label and whether the subscription is active into local
 * state, which recomposes the account block. The kill switch is read from a flow in the
 * container's kill switch store and written back through the same store, so the switch shows
 * whatever the store emits. Logging out runs the container's use case in a coroutine before
 * handing control to the caller. A private helper gives the about and pricing buttons the same
 * full-width outlined look.
 */
package com.cyrelix.vpn.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.cyrelix.vpn.R
import com.cyrelix.vpn.di.AppContainer
import com.cyrelix.vpn.ui.common.pricingUrl
import kotlinx.coroutines.launch

/**
 * Gap placed before each new section, here before the connection settings title and before the
 * about button.
 */
private val sectionTopSpacing = 48.dp
/**
 * Gap between a section title and the first row under it.
 */
private val blockInnerSpacing = 12.dp
private val screenHorizontalPadding = 24.dp
/** Ширина центральной колонки. */
private val contentMaxWidth = 440.dp
/**
 * Corner radius for every button on this screen, including the filled back button, not just the
 * outlined ones.
 */
private val outlineButtonCorner = 12.dp
/** Отступ контента сверху, под статус-баром. */
private val screenTopContentPadding = 40.dp

/**
 * Takes the dependency container and three navigation callbacks; onAbout defaults to a no-op so
 * callers without an about destination can omit it.
 */
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onAbout: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Email and plan label stay null until the load succeeds, and while null their rows are left
    // out.
    var planName by remember { mutableStateOf<String?>(null) }
    var email by remember { mutableStateOf<String?>(null) }
    // Starts as true so the inactive warning and pricing button do not appear before the load
    // finishes, or at all if it fails.
    var subscriptionActive by remember { mutableStateOf(true) }
    // The switch shows false until the store's flow emits its first value.
    val killSwitchEnabled by container.killSwitchStore.killSwitchEnabled.collectAsState(initial = false)
    val outline = MaterialTheme.colorScheme.outline
    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    // Keyed on Unit, so it runs once for as long as the screen stays in composition; leaving and
    // coming back starts a new load.
    LaunchedEffect(Unit) {
        // Any exception is swallowed. If execute throws, all three states keep their defaults. If
        // only hasActiveSubscription throws, email and plan are already set but the subscription
        // still counts as active.
        try {
            val sub = container.getSubscriptionUseCase.execute()
            // Falls back to planType when planName is null; for example planName null and planType
            // "X" shows "X", and if both are null no plan row is drawn.
            planName = sub.planName ?: sub.planType
            email = sub.email
            // Activity is judged against the date from serverTimeProvider rather than a date taken
            // here.
            subscriptionActive = sub.hasActiveSubscription(container.serverTimeProvider.nowDate())
        } catch (_: Exception) {}
    }

    // Insets are applied before verticalScroll, so they pad the viewport itself. The paddings
    // after it apply to the scrolled content, so the top and bottom space scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = screenHorizontalPadding)
            .padding(top = screenTopContentPadding, bottom = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width up to 440dp. On a wider
        // screen it stays 440dp wide and the outer column centers it.
        Column(
            modifier = Modifier
                .widthIn(max = contentMaxWidth)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.settings),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineMedium,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(40.dp))

            Text(
                text = stringResource(R.string.account),
                style = MaterialTheme.typography.titleSmall,
                color = muted,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(blockInnerSpacing))
            email?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            planName?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shown only after a successful load reports no active subscription.
            if (!subscriptionActive) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.subscription_inactive),
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // Opens the pricing address from pricingUrl as an ACTION_VIEW intent, leaving the
                // choice of handler to the system.
                SettingsOutlineButton(
                    text = stringResource(R.string.open_pricing),
                    onClick = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(pricingUrl(context))),
                        )
                    },
                    outlineColor = outline,
                    contentColor = muted,
                )
            }

            Spacer(Modifier.height(sectionTopSpacing))

            Text(
                text = stringResource(R.string.connection_settings),
                style = MaterialTheme.typography.titleSmall,
                color = muted,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(blockInnerSpacing))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = stringResource(R.string.kill_switch),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // A toggle only asks the store to save the new value; the switch moves once the
                // store's flow emits it back.
                Switch(
                    checked = killSwitchEnabled,
                    onCheckedChange = { checked -> scope.launch { container.killSwitchStore.setKillSwitchEnabled(checked) } },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.primary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                    ),
                )
            }
            Text(
                text = stringResource(R.string.kill_switch_summary),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(24.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = stringResource(R.string.telegram_builtin_tunnel_compat),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Always checked and disabled with no change handler, so it only shows that this
                // mode is on.
                Switch(
                    checked = true,
                    onCheckedChange = null,
                    enabled = false,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.primary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.45f),
                    ),
                )
            }
            Text(
                text = stringResource(R.string.telegram_builtin_tunnel_compat_summary),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(sectionTopSpacing))

            SettingsOutlineButton(
                text = stringResource(R.string.about),
                onClick = onAbout,
                outlineColor = outline,
                contentColor = muted,
            )

            Spacer(Modifier.height(12.dp))

            // Both buttons take weight(1f), so they split the row equally with a 12dp gap between
            // them.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Calls onBack directly, with no work of its own before it.
                Button(
                    onClick = onBack,
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(outlineButtonCorner),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.back_to_map),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            container.authenticateUserUseCase.logout()
                            onLogout()
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    shape = RoundedCornerShape(outlineButtonCorner),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color.Transparent,
                        contentColor = muted,
                    ),
                    border = BorderStroke(1.dp, outline),
                ) {
                    Text(
                        text = stringResource(R.string.log_out),
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Full-width, 48dp-high outlined button with a transparent fill, a 1dp border in outlineColor and
 * text in contentColor, used for the about and pricing actions.
 */
@Composable
private fun SettingsOutlineButton(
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
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
