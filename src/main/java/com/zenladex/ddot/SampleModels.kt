/*
 * Supplies fixed sample UI models: two lists of ShareProfileUi, a list of DoctorUi and a list of
 * ContactShareUi, held as read-only lists on one singleton object. Display strings such as prices,
 * distances, dates and relationship labels are stored as ready-made text, so nothing here formats
 * or parses them. The only behaviour is doctorById, which searches the doctors list by its id
 * field.
 */
package com.zenladex.ddot

/**
 * As a Kotlin object, every property below is created once, on first access to SampleModels, and
 * the same list instances are shared by all callers.
 */
object SampleModels {
    /**
     * Three entries with ids outgoing-1 to outgoing-3; sinceText is a literal label rather than a
     * value computed from a date.
     */
    val outgoingShares = listOf(
        ShareProfileUi(
            id = "outgoing-1",
            displayName = "Mira Sis",
            relationship = "Daughter",
            sinceText = "Since Jan 2026",
        ),
        ShareProfileUi(
            id = "outgoing-2",
            displayName = "Pedhamma",
            relationship = "Family",
            sinceText = "Since Feb 2026",
        ),
        ShareProfileUi(
            id = "outgoing-3",
            displayName = "Dr. Kestrel",
            relationship = "Doctor",
            sinceText = "Since Mar 2026",
        ),
    )

    /**
     * Three doctors whose id strings are the keys doctorById matches against; experienceYears and
     * rating are numeric, while price, distance, timings and availability are plain text, and
     * availableDays and availableTimes are separate lists with no pairing between a given day and
     * a given time.
     */
    val doctors = listOf(
        DoctorUi(
            id = "arun-kestrel",
            name = "Dr. Arun Kestrel",
            specialty = "Diabetologist",
            experienceYears = 32,
            rating = 4.5,
            clinicName = "Meghana Diabetics Clinic",
            area = "Madhapur",
            distanceText = "~ 2 km away",
            priceText = "Rs 2400",
            about = "Focused on long-term diabetes care, lifestyle correction, and clear treatment plans for families.",
            timings = listOf("Mon-Sat: 9:00 AM - 6:00 PM", "Sun: Closed"),
            reviewHighlights = listOf(
                "Explains glucose trends clearly",
                "Strong follow-up on diet and exercise",
                "Easy appointment experience through D Dot",
            ),
            availableDays = listOf("Mon, 18 Mar", "Tue, 19 Mar", "Wed, 20 Mar"),
            availableTimes = listOf("10:00 AM", "10:30 AM", "11:15 AM", "4:30 PM"),
        ),
        DoctorUi(
            id = "ravi-talwen",
            name = "Dr. Ravi Talwen",
            specialty = "Diabetologist",
            experienceYears = 22,
            rating = 4.4,
            clinicName = "Swecha Diabetics Clinic",
            area = "Hitec City",
            distanceText = "~ 4 km away",
            priceText = "Rs 2200",
            about = "Works on medication planning and practical daily routines for stable sugar control.",
            timings = listOf("Mon-Fri: 10:00 AM - 7:00 PM", "Sat: 10:00 AM - 2:00 PM"),
            reviewHighlights = listOf(
                "Good medication adjustments",
                "Helpful for first-time CGM users",
                "Detailed consultations",
            ),
            availableDays = listOf("Thu, 21 Mar", "Fri, 22 Mar", "Sat, 23 Mar"),
            availableTimes = listOf("9:45 AM", "12:15 PM", "5:00 PM"),
        ),
        DoctorUi(
            id = "nisha-pallet",
            name = "Dr. Nisha Pallet",
            specialty = "Diabetologist",
            experienceYears = 15,
            rating = 4.4,
            clinicName = "Yashodas Hospitals",
            area = "Jubilee Hills",
            distanceText = "~ 6 km away",
            priceText = "Rs 2600",
            about = "Balances diabetes care with nutrition, activity, and sustainable lifestyle planning.",
            timings = listOf("Mon-Sat: 11:00 AM - 8:00 PM"),
            reviewHighlights = listOf(
                "Strong on preventive care",
                "Clear appointment scheduling",
                "Supportive communication",
            ),
            availableDays = listOf("Mon, 25 Mar", "Tue, 26 Mar"),
            availableTimes = listOf("11:30 AM", "1:00 PM", "6:15 PM"),
        ),
    )

    /**
     * Reuses ShareProfileUi, but ids take the share- prefix, so no id here equals one in
     * outgoingShares even though some display names repeat.
     */
    val monitorProfiles = listOf(
        ShareProfileUi(
            id = "share-1",
            displayName = "Mira Ma'am",
            relationship = "Daughter",
            sinceText = "Since Jan 2026",
        ),
        ShareProfileUi(
            id = "share-2",
            displayName = "Kiran",
            relationship = "Son",
            sinceText = "Since Feb 2026",
        ),
        ShareProfileUi(
            id = "share-3",
            displayName = "Pedhamma",
            relationship = "Family",
            sinceText = "Since Mar 2026",
        ),
    )

    /**
     * Six contacts where subtitle repeats phoneNumber verbatim; actionLabel holds one of three
     * literal strings, Share, Shared or Invite, not read from string resources, so any state it
     * implies lives only in that text.
     */
    val contacts = listOf(
        ContactShareUi(
            id = "contact-1",
            name = "Mira Sis",
            phoneNumber = "+91 9876543210",
            subtitle = "+91 9876543210",
            actionLabel = "Share",
        ),
        ContactShareUi(
            id = "contact-2",
            name = "Kiran",
            phoneNumber = "+91 9123456780",
            subtitle = "+91 9123456780",
            actionLabel = "Share",
        ),
        ContactShareUi(
            id = "contact-3",
            name = "Pedhamma",
            phoneNumber = "+91 9234567890",
            subtitle = "+91 9234567890",
            actionLabel = "Shared",
        ),
        ContactShareUi(
            id = "contact-4",
            name = "Leela School Frnd",
            phoneNumber = "+91 9345678901",
            subtitle = "+91 9345678901",
            actionLabel = "Share",
        ),
        ContactShareUi(
            id = "contact-5",
            name = "Babai",
            phoneNumber = "+91 9456789012",
            subtitle = "+91 9456789012",
            actionLabel = "Share",
        ),
        ContactShareUi(
            id = "contact-6",
            name = "Tarun",
            phoneNumber = "+91 9000000000",
            subtitle = "+91 9000000000",
            actionLabel = "Invite",
        ),
    )

    /**
     * Scans doctors in order and returns the first match or null; with the ids above,
     * "ravi-talwen" yields the second entry, and any id not listed, such as "unknown", yields
     * null. Because the ids are distinct, at most one entry can match.
     */
    fun doctorById(id: String): DoctorUi? = doctors.firstOrNull { it.id == id }
}
