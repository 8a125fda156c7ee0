/*
 * Answers the counting round twice, right and then wrong, by working out the expected count from
 * the arrays LevelScene filled. count finds the text id that matches the prompt, counts the
 * symbols that meet that id's rule, and checks the result against answerValue.
 */
import org.junit.Test;

/** Round 19: count the symbols of the asked kind, symbol, colour or movement; type the count. */
public class Round19Test {
    /** The count the question asks for, worked out from the symbols the round placed. */
    static int count() throws Exception {
        String prompt = (String) Host.get("LevelScene", "promptText");
        int symbols = Host.getInt("LevelScene", "opCount");
        int[] kind = (int[]) Host.get("LevelScene", "opKind");
        int[] symbol = (int[]) Host.get("LevelScene", "opSymbol");
        int[] slot = (int[]) Host.get("LevelScene", "opSlotIndex");
        int[] type = (int[]) Host.get("LevelScene", "opType");
        int question = 97;
        // Scans text ids upward from 97 until one equals the prompt. The loop does not end if no
        // id matches.
        while (!Host.text(question).equals(prompt)) {
            question++;
        }
        int count = 0;
        for (int i = 0; i < symbols; i++) {
            // Ids 97..112 ask for symbol id-97. Ids 113..115 ask for slot id-113, leaving out type
            // 5. Ids 116..117 ask for kind id-116, and higher ids ask for type id-118, where id
            // 118 also takes every type from 4 up. For example, id 114 counts the slot-1 symbols
            // whose type is not 5.
            if (question <= 112 ? symbol[i] == question - 97
                    : question <= 115 ? slot[i] == question - 113 && type[i] != 5
                    : question <= 117 ? kind[i] == question - 116
                    : type[i] == question - 118 || question == 118 && type[i] >= 4) {
                count++;
            }
        }
        org.junit.Assert.assertTrue("at least one to count", count >= 1);
        org.junit.Assert.assertEquals(count, Host.getInt("LevelScene", "answerValue"));
        return count;
    }

    @Test
    public void rightThenWrongCount() throws Exception {
        Host.startToMainMenu();
        Host.practice(2, 0, 1, 9);
        Host.typeKeys(String.valueOf(count()));
        Host.assertRound(1, 0, 34);
        Host.waitForStep(9, 5000);
        // count % 9 + 1 is a single digit from 1 to 9 that never equals count. For example, 9
        // types 1 and 4 types 5.
        Host.typeKeys(String.valueOf(count() % 9 + 1));
        Host.assertRound(1, 1, 33);
    }
}
