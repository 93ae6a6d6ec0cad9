/*
 * Models the liveness step in progress as a closed set of cases, so a when over it can cover them
 * all. The four motion cases carry the current motion and the full motion list. The color case
 * carries the current color, an index and the color list.
 */
package com.telriren.sdk.liveness.constants

sealed class STLivenessStage {

    /**
     * Because the fields are IntArray, the generated equals and hashCode compare the arrays by
     * identity, not by content.
     */
    data class MOUTH(
            @STMotion val currentMotion: Int,
            @STMotion val motions: IntArray
    ) : STLivenessStage()


    data class NOD(
            val currentMotion: Int,
            val motions: IntArray
    ) : STLivenessStage()

    data class BLINK(
            @STMotion val currentMotion: Int,
            @STMotion val motions: IntArray
    ) : STLivenessStage()

    data class YAW(
            @STMotion val currentMotion: Int,
            @STMotion val motions: IntArray
    ) : STLivenessStage()

    data class COLOR(
            @STColor val currentColor: Int,
            val index: Int,
            @STColor val colors: IntArray
    ) : STLivenessStage()

}
