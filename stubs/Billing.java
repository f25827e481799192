/**
 * Stand-in for the phone operator's billing service, which is not part of this program. It
 * always answers unpaid; only a test's own call to answerPaid makes it answer paid.
 */
final class Billing {

    private static boolean paid;

    private Billing() {
    }

    // For tests only
    static void answerPaid(boolean answer) {
        paid = answer;
    }

    // Asks for the purchase of a flow step; true once it is paid
    static boolean buy(int step) {
        return paid;
    }
}
