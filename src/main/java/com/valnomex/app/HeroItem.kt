package com.valnomex.app

/**
 * Slide del héroe destacado: una peli o serie, o un partido.
 */
sealed class HeroItem {
    /**
     * Sealed, so HeroHolder.show() matches Vod and Live with no else branch.
     */
    data class Vod(val card: VodCard) : HeroItem()
    data class Live(val match: Match) : HeroItem()
}
