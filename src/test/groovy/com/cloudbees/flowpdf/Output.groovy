package com.cloudbees.flowpdf

/**
 * Test helper: what a piece of work writes to standard output.
 */
class Output {
    static String captured(Closure work) {
        PrintStream original = System.out
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        System.setOut(new PrintStream(out, true))
        try {
            work()
        } finally {
            System.setOut(original)
        }
        out.toString()
    }
}
