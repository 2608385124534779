package midlet;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class RunOneSD {
    public static void main(String[] args) throws Exception {
        Result r = new JUnitCore().run(Request.method(Class.forName(args[0]), args[1]));
        for (Failure f : r.getFailures()) {
            System.out.println("FAIL " + f.getTestHeader() + ": " + f.getTrace());
        }
        System.out.println("RESULT " + r.wasSuccessful() + " in " + r.getRunTime());
        System.exit(0);
    }
}
