/*
 * Holds one list section, with an optional header title and its ordered rows.
 */
package fr.welmevio.connectedpool.activities

class PoolSpecialistSection(
    var title: String? = null,
    var items: Array<PoolSpecialistItem>
)
