/*
 * Holds a fixed list of city names and a shorter fallback list, and filters the longer list by a
 * trimmed, case-insensitive substring query, keeping list order.
 */
package com.zenladex.ddot

object DonorCityCatalog {

    val popular: List<String> = listOf(
        "Hyderabad", "Bengaluru", "Chennai", "Mumbai", "Pune", "Delhi", "New Delhi", "Gurugram", "Noida",
        "Kolkata", "Ahmedabad", "Jaipur", "Lucknow", "Chandigarh", "Kochi", "Coimbatore", "Visakhapatnam",
        "Vijayawada", "Warangal", "Secunderabad", "Mysuru", "Indore", "Bhopal", "Nagpur", "Surat",
        "Vadodara", "Thiruvananthapuram", "Madurai", "Patna", "Bhubaneswar", "Guwahati", "Ranchi", "Raipur",
        "Dehradun", "Amritsar", "Ludhiana", "Kanpur", "Agra", "Varanasi", "Nashik", "Aurangabad",
        "Mangaluru", "Hubballi", "Tirupati", "Guntur", "Nellore", "Kakinada", "Rajahmundry", "Karimnagar",
        "Nizamabad", "Kurnool", "Anantapur", "Tiruchirappalli", "Salem", "Erode", "Vellore", "Jodhpur",
        "Udaipur", "Ajmer", "Faridabad", "Ghaziabad", "Meerut", "Howrah", "Durgapur", "Siliguri",
        "Jamshedpur", "Dhanbad", "Gwalior", "Jabalpur", "Rajkot", "Bhavnagar", "Kolhapur", "Solapur",
        "Sangli", "Belagavi", "Shivamogga", "Calicut", "Thrissur", "Alappuzha", "Kollam", "Imphal",
        "Shillong", "Aizawl", "Gangtok", "Itanagar", "Port Blair", "Puducherry", "Panaji",
    )

    /**
     * Ten names, each also present in popular, though not in the same order.
     */
    val systemFallback: List<String> = listOf(
        "Hyderabad", "Bengaluru", "Chennai", "Mumbai", "Delhi",
        "Pune", "Kolkata", "Ahmedabad", "Jaipur", "Lucknow",
    )

    fun filteredPopular(matching: String): List<String> {
        // Trimming lets " Delhi" match both Delhi and New Delhi, while inner spaces in the query
        // still count.
        val q = matching.trim()
        // A blank or whitespace-only query returns the popular list itself, not a filtered copy.
        if (q.isEmpty()) return popular
        return popular.filter { it.contains(q, ignoreCase = true) }
    }
}
