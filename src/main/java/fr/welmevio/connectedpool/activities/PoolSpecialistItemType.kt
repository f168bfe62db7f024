/*
 * Lists the row kinds of the pool specialist list, each with a fixed integer used as its
 * RecyclerView view type.
 */
package fr.welmevio.connectedpool.activities

enum class PoolSpecialistItemType (val intValue: Int) {
    Header(0),
    Company(1),
    Contact(2),
    Contact_phone(3),
    Contact_mail(4),
    Contact_address(5),
    Contact_website(6),
    Advice(7),
    Shop(8),
    Message(9);

    companion object {
        /**
         * Looks up the type whose intValue matches. A value outside 0 to 9 throws
         * NoSuchElementException.
         */
        fun fromIntValue(value: Int): PoolSpecialistItemType = values().first {
            it.intValue == value
        }
    }
}
