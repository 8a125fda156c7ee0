/*
 * Types keyAnswer for the right answer. After the next step it types one key that differs from the
 * new code's first character, which gives the wrong answer.
 */
import org.junit.Test;

/** Round 21: remember the code, then type it with the digits, * and #. */
public class Round21Test {
    @Test
    public void rightThenWrongCode() throws Exception {
        Host.startToMainMenu();
        Host.practice(3, 0, 1, 9);
        String code = (String) Host.get("LevelScene", "keyAnswer");
        org.junit.Assert.assertEquals(Host.getInt("LevelScene", "keyLength"), code.length());
        Host.typeKeys(code);
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 10000);
        code = (String) Host.get("LevelScene", "keyAnswer");
        Host.typeKeys(code.charAt(0) == '1' ? "2" : "1");
        Host.assertRound(1, 1, 33);
    }
}
