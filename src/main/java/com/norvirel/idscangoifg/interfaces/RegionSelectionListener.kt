package com.norvirel.idscangoifg.interfaces

/**
 * Told which region the user picked in the region list.
 */
interface RegionSelectionListener {
    /**
     * Gets the region's name, not its position in the list.
     */
    fun regionSelected(regionName: String)
}
