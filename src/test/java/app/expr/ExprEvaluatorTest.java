/*
 * Feeds expression strings to the shared ExprEvaluator instance and checks the Integer, String or
 * Boolean each one yields, or the ExprException an invalid one raises.
 */
package app.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The script engine's expressions, as TagElement hands them over from ((...)) and [[...]]. */
public class ExprEvaluatorTest {
    private static Object eval(String expr) throws ExprException {
        return ExprEvaluator.instance.evaluate(expr);
    }

    @Test
    public void operatorsGroupByPriorityThenLeftToRight() throws ExprException {
        assertEquals(new Integer(7), eval("1 + 2 * 3"));
        // 8 - 3 - 2 gives 3 only when grouped left to right, since grouping from the right would
        // give 8 - 1 = 7.
        assertEquals(new Integer(3), eval("8 - 3 - 2"));
        assertEquals(new Integer(9), eval("(1 + 2) * 3"));
        assertEquals(new Integer(-2), eval("- 2"));
        // The products bind first, 2 * 3 * 2 = 12, and then 10 - 12 = -2.
        assertEquals(new Integer(-2), eval("10 - 2 * 3 * 2"));
        assertEquals(Boolean.TRUE, eval("7 == 2 + 3 + 2"));
    }

    @Test
    public void stringsConcatenateAndCompare() throws ExprException {
        // A string plus a number concatenates rather than failing.
        assertEquals("a1", eval("'a' + 1"));
        assertEquals(Boolean.TRUE, eval("'1' -eq '1' && 2 > 1"));
        assertEquals(Boolean.TRUE, eval("-not ( 'x' == 'y' )"));
        assertEquals(Boolean.TRUE, eval("-sz '' || -sn ''"));
    }

    @Test
    public void fmtChecksAWmlFormatMask() throws ExprException {
        assertEquals(Boolean.TRUE, eval("'13812345678' -fmt 'NNNNNNNNNNN'"));
        assertEquals(Boolean.FALSE, eval("'138' -fmt 'NNNNNNNNNNN'"));
        assertEquals(Boolean.TRUE, eval("'AB12' -fmt 'AA*N'"));
        assertEquals(Boolean.FALSE, eval("'ab12' -fmt 'AA*N'"));
        // In Java source the literal holds four backslashes, so the evaluator sees two backslashes
        // in the mask text.
        assertEquals(Boolean.TRUE, eval("'x-1' -fmt 'a\\\\-2N'"));
    }

    @Test
    public void addingABooleanFails() {
        try {
            eval("true + 1");
            fail();
        } catch (ExprException e) {
            // The exception's message is the operator that could not be applied.
            assertEquals("+", e.getMessage());
        }
    }
}
