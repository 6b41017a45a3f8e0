/*
 * Flattens a small Markdown subset into display text, one trimmed line at a time. Headings lose
 * their marks, with level two underlined and level three upper-cased. List items become bullets,
 * and pipe tables become labelled bullets, with table state carried across lines until the first
 * non-table line.
 */
package com.zenladex.ddot

fun legalMarkdownPlainText(markdown: String): String {
    val lines = mutableListOf<String>()
    var tableHeaders: List<String> = emptyList()
    var inTableBody = false

    // Splitting "| A | B |" gives empty edge cells, and dropping them leaves [A, B].
    fun tableRow(cells: List<String>) = cells.filter { it.isNotEmpty() }

    fun isTableSeparator(cells: List<String>): Boolean =
        cells.isNotEmpty() && cells.all { cell ->
            cell.all { character -> character == '-' || character == ':' }
        }

    for (rawLine in markdown.lineSequence()) {
        val line = rawLine.trim()
        // Table rows: the first row is the header, later rows become "header: value" bullets.
        if (line.startsWith("|") && line.endsWith("|")) {
            val cells = tableRow(line.split("|").map { it.trim() })
            if (cells.isEmpty()) continue
            if (isTableSeparator(cells)) continue
            if (!inTableBody) {
                tableHeaders = cells
                inTableBody = true
            } else {
                // With headers [Data, Use], the row [Email, Login] yields "• Data: Email" and "•
                // Use: Login", then a blank line.
                if (tableHeaders.size == cells.size) {
                    tableHeaders.zip(cells).forEach { (header, value) ->
                        lines.add("• $header: $value")
                    }
                    lines.add("")
                } else {
                    lines.add("• ${cells.joinToString(" — ")}")
                }
            }
            continue
        }
        // Any non-table line ends the table, so the next table's first row is read as its header.
        if (inTableBody) {
            inTableBody = false
            tableHeaders = emptyList()
        }

        when {
            line.startsWith("#### ") -> lines.add(line.drop(5))
            line.startsWith("### ") -> lines.add(line.drop(4).uppercase())
            line.startsWith("## ") -> {
                lines.add("")
                lines.add(line.drop(3))
                lines.add("─".repeat(minOf(28, line.length)))
            }
            line.startsWith("# ") -> lines.add(line.drop(2))
            line.startsWith("* ") || line.startsWith("- ") -> lines.add("• ${line.drop(2)}")
            else -> lines.add(line)
        }
    }

    // Runs of blank lines collapse to one, and trim drops the blank line that a leading level-two
    // heading adds.
    return lines.joinToString("\n").replace(Regex("\\n{3,}"), "\n\n").trim()
}
