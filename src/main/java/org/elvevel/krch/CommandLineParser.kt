package org.elvevel.krch

class CommandLineParser(private val cmdLine: String) {

	private val args = mutableListOf<String>()

	private var i = 0
	private val arg = StringBuilder()


	/**
	 * Returns true when i is already on the last character and leaves i there, so i never passes
	 * the end here.
	 */
	private fun nextChar(): Boolean {
		if (i < cmdLine.length - 1) {
			i++
			return false
		}
		return true
	}

	private fun currentChar() = cmdLine[i]

	// returns true when the end of the command line has been reached
	private fun parseWhiteSpace(): Boolean {
		log.trace { "parseWhiteSpace(): i:${i} <${cmdLine.substring(i)}>" }
		if (cmdLine.isEmpty()) return true

		while (true) {
			if (currentChar().isWhitespace()) {
				if (nextChar()) return true
			} else return false
		}
	}

	// returns true when the end of the command line has been reached
	private fun parseArg(): Boolean {
		if (parseWhiteSpace()) return true
		log.trace { "parseArg(): i:${i} <${cmdLine.substring(i)}>" }
		var inString = false
		var escaped = false

		while (true) {
			// i reaches the length only through the increment below, so the last argument is
			// flushed here.
			if (i == cmdLine.length) {
				args += arg.toString()
				arg.clear()
				return true
			}

			val char = currentChar()
			// The backslash itself is never appended. It only stops a quote right after it from
			// toggling inString.
			if (char == '\\') {
				escaped = true
			} else if (char == '"') {
				if (escaped) escaped = false
				else {
					inString = !inString
				}
				// Quotes stay in the argument text. For example, a "b c" parses to [a, "b c"].
				arg.append(char)
			} else if (char.isWhitespace()) {
				if (inString) arg.append(char)
				else {
					args += arg.toString()
					arg.clear()
					return false
				}
			} else arg.append(char)
			if (char != '\\') escaped = false
			i++
		}
	}

	/**
	 * Recurses once per argument until parseArg reports the end.
	 */
	private fun parseCommandLine(): Boolean = parseArg() || parseCommandLine()

	fun parse(): List<String> {
		parseCommandLine()
		return args
	}

}
