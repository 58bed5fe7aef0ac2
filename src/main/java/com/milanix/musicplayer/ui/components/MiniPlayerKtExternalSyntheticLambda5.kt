package com.milanix.musicplayer.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.milanix.musicplayer.domain.model.Song

class MiniPlayerKtExternalSyntheticLambda5(
    val `f$0`: Song,
    val `f$1`: Boolean,
    val `f$2`: Float,
    val `f$3`: () -> Unit,
    val `f$4`: () -> Unit,
    val `f$5`: () -> Unit,
    val `f$6`: () -> Unit,
    val `f$7`: () -> Unit,
    val `f$8`: () -> Unit,
    val `f$9`: () -> Unit,
    val `f$10`: Boolean,
    val `f$11`: String,
    val `f$12`: Modifier,
    val `f$13`: Int,
    val `f$14`: Int,
    val `f$15`: Int,
) : (Composer, Int) -> Unit {
    /**
     * Forwards all sixteen captured values, plus the composer and the changed flags, unchanged and
     * in the same order to the named function.
     */
    override fun invoke(composer: Composer, changed: Int) {
        `$r8$lambda$5r7hy6XmEcj5lcUOWQpKE_23thU`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`,
            `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, composer, changed
        )
    }
}
