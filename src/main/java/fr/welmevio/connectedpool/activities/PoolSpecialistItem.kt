/*
 * Holds one row of the pool specialist list: its type, icon, text and payload.
 */
package fr.welmevio.connectedpool.activities

class PoolSpecialistItem (
    var type: PoolSpecialistItemType,
    var icon: Int?,
    var text: String?,
    var data: Any? = null
)
