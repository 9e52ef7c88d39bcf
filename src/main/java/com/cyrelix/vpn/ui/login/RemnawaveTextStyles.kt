package com.cyrelix.vpn.ui.login

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object RemnawaveTextStyles {
    /** The large Welcome button label: 20sp, shrunk down to 15sp by its caller when it overflows. */
    val Button = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium)
}
