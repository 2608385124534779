/*
 * Drives the script page engine end to end through the emulator harness. Each test starts
 * midlet.PayApp, waits for the @pay#index page and for its progress dialog to close, then presses
 * keys. It then polls App.instance until the current page or dialog shows the expected text.
 * Helpers load a one-card deck, move the focus to a labelled item and flatten an element's text.
 * Reflection reads the error reports held by the harness's server.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import midlet.EmulatorHarness;

/** The script page engine started as midlet.PayApp against the stand-in payment server. */
@RunWith(EmulatorHarness.Fresh.class)
public class PayEngineTest {
    private EmulatorHarness h;

    @Before
    public void start() throws Exception {
        // Cleared so that waitForPage only succeeds on the instance the new start creates.
        App.instance = null;
        h = EmulatorHarness.start("midlet.PayApp");
        waitForPage("@pay#index");
        // the progress dialog of the index request closes just after the page shows; keys before that answer it
        h.waitUntil("no dialog", 6000, () -> !App.instance.dialog.showing);
    }

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void firstDeckComesFromTheServerAfterTheLocalDeck() {
        assertEquals("话费支付", App.instance.currentPage.title);
        assertTrue(texts(App.instance.currentPage).contains("已有0笔订单"));
        // The local deck's list card is known to the app even while the server's index page shows.
        assertNotNull(App.instance.findPage("local#list"));
    }

    @Test
    public void orderPostsTheFieldsAndTheTimerGoesBack() throws Exception {
        type("13812345678");
        focus("订购");
        h.key(EmulatorHarness.FIRE);
        waitForPage("@order#result");
        String result = texts(App.instance.currentPage);
        assertTrue(result, result.contains("号码: 13812345678") && result.contains("状态: 未支付"));
        // A timer then brings the result page back to the index, which now shows order 1001.
        h.waitUntil("timer back to index", 9000, () -> App.instance.currentPage.getPath().equals("@pay#index")
                && texts(App.instance.currentPage).contains("上次订单: 1001"));
    }

    @Test
    public void queryFillsTheGetfieldsWithTheSafeParamDecrypted() throws Exception {
        type("13812345678");
        focus("查询订购状态");
        h.key(EmulatorHarness.FIRE);
        String expected = "13812345678: 未订购, 应付5元, 帐户138****5678";
        h.waitUntil("query result", 5000, () -> App.instance.dialog.showing && texts(App.instance.dialog).equals(expected));
    }

    @Test
    public void smsIsSentOnlyAfterTheAlertIsAccepted() throws Exception {
        type("13900001111");
        focus("短信订购");
        // The count is taken first so that only messages sent during this test are compared.
        int before = EmulatorHarness.smsLog().size();
        h.key(EmulatorHarness.FIRE);
        h.waitUntil("alert", 3000, () -> App.instance.dialog.showing);
        // SOFT_RIGHT refuses the alert, and half a second later the log must still be unchanged.
        h.key(EmulatorHarness.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals(before, EmulatorHarness.smsLog().size());
        h.key(EmulatorHarness.FIRE);
        h.waitUntil("alert", 3000, () -> App.instance.dialog.showing);
        // SOFT_LEFT accepts the second alert, which sends the message.
        h.key(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("sms result", 5000, () -> texts(App.instance.dialog).equals("短信发送结果: 1"));
        List<String> log = EmulatorHarness.smsLog();
        assertEquals("SMS to 10658000: DG month 13900001111", log.get(log.size() - 1));
    }

    @Test
    public void savedAccountIsPickedFromTheLocalList() throws Exception {
        type("13900001111");
        focus("[保存号码]");
        h.key(EmulatorHarness.FIRE);
        h.waitUntil("note dialog", 3000, () -> texts(App.instance.dialog).startsWith("帐号:13900001111"));
        h.key(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("saved", 3000, () -> texts(App.instance.dialog).equals("信息保存成功."));
        focus("手机:");
        // Eleven presses of key code -8 on the phone input, one per typed digit, before the saved
        // number is picked from the list.
        for (int i = 0; i < 11; i++) {
            h.key(-8);
        }
        focus("[选择已存号码]");
        h.key(EmulatorHarness.FIRE);
        waitForPage("@local#list");
        h.key(EmulatorHarness.FIRE);
        waitForPage("@pay#index");
        // Index 2 of an input element's args holds its value, as the last test also reads it.
        assertEquals("13900001111", ((TagElement) App.instance.currentPage.elementsByName.get("phone")).args[2]);
    }

    @Test
    public void aScriptErrorIsReportedToTheServer() throws Exception {
        // #none names no card in this deck.
        load("<anchor label=\"go\"><go href=\"#none\"/></anchor>");
        h.key(EmulatorHarness.FIRE);
        List<?> reports = errorReports();
        h.waitUntil("error report", 5000, () -> !reports.isEmpty());
        assertEquals("错误代码:19; 错误备注:#none | @t#c", reports.get(0));
    }

    @Test
    public void aPostWhoseRepliesLackTheMarkerEndsAndTheScriptGoesOn() throws Exception {
        load("<anchor label=\"go\"><post href=\"/PayServer/echo\"/><print value=\"done\"/></anchor>");
        h.key(EmulatorHarness.FIRE);
        h.waitUntil("script goes on", 8000, () -> texts(App.instance.dialog).equals("done"));
    }

    @Test
    public void everyDialogAfterAnAnsweredOneIsAnsweredToo() throws Exception {
        load("<anchor label=\"go\"><alert msg=\"?\" returnvar=\"ok\"/><print value=\"ok $(ok)\"/></anchor>");
        // Twenty rounds of an alert refused and a print accepted, where each refusal must set ok
        // to 0 and each later alert must still take an answer.
        for (int i = 0; i < 20; i++) {
            h.key(EmulatorHarness.FIRE);
            h.waitUntil("alert " + i, 3000, () -> texts(App.instance.dialog).equals("?"));
            h.key(EmulatorHarness.SOFT_RIGHT);
            h.waitUntil("print " + i, 3000, () -> texts(App.instance.dialog).equals("ok 0"));
            h.key(EmulatorHarness.SOFT_LEFT);
        }
    }

    @Test
    public void aPostAnsweredWithAnHttpErrorLeavesTheNextDialogAnswerable() throws Exception {
        load("<anchor label=\"go\"><post href=\"/PayServer/none\"/><print value=\"after\"/></anchor>");
        // Eight rounds show that every failed post still leads to a print that can be shown and
        // closed.
        for (int i = 0; i < 8; i++) {
            h.key(EmulatorHarness.FIRE);
            h.waitUntil("print " + i, 5000, () -> App.instance.dialog.showing && texts(App.instance.dialog).equals("after"));
            h.key(EmulatorHarness.SOFT_LEFT);
            h.waitUntil("closed " + i, 3000, () -> !App.instance.dialog.showing);
        }
    }

    @Test
    public void aTimersPrintWaitsForTheOpenPrint() throws Exception {
        load("<timer name=\"t\" value=\"1\"/><onevent type=\"ontimer\"><print value=\"timer\"/></onevent>"
                + "<anchor label=\"go\"><print value=\"first\"/><print value=\"second\"/></anchor>");
        h.key(EmulatorHarness.FIRE);
        // The pause lets the timer fire while the first print is open, and its print must wait
        // until after second.
        Thread.sleep(1500);
        for (String shown : new String[] {"first", "second", "timer"}) {
            h.waitUntil(shown, 3000, () -> App.instance.dialog.showing && texts(App.instance.dialog).equals(shown));
            h.key(EmulatorHarness.SOFT_LEFT);
        }
    }

    @Test
    public void aRemotepostWithoutCharsetSendsUtf8AndExpandsItsHrefAtEachRun() throws Exception {
        load("<input type=\"hidden\" name=\"p\" value=\"echo\"/><anchor label=\"go\"><define var=\"r\"/>"
                + "<remotepost href=\"/PayServer/$(p)\" value=\"话费\" returnvalue=\"r\"/><print value=\"$(r)\"/>"
                + "<setvar var=\"p\" value=\"query\"/></anchor>");
        h.key(EmulatorHarness.FIRE);
        // 话费 takes six bytes in UTF-8, three per character, which is the count the echo reply
        // reports.
        h.waitUntil("echo", 5000, () -> App.instance.dialog.showing && texts(App.instance.dialog).equals("received 6 bytes[话费]"));
        h.key(EmulatorHarness.SOFT_LEFT);
        h.waitUntil("closed", 3000, () -> !App.instance.dialog.showing);
        // The second run must post to query, the value the setvar gave p, so the href is expanded
        // again on each run.
        h.key(EmulatorHarness.FIRE);
        h.waitUntil("query reply", 5000, () -> App.instance.dialog.showing && texts(App.instance.dialog).contains("未订购"));
    }

    @Test
    public void aTextEndingInADollarSignAndANewContextCardWithTwoInputsOfOneNameAreShown() throws Exception {
        load("cost 5$");
        h.waitUntil("text", 3000, () -> texts(App.instance.currentPage).equals("cost 5$"));
        String deck = "<interface id=\"n\"><card id=\"c\" newcontext=\"true\"><input name=\"a\" value=\"1\"/>"
                + "<input name=\"a\" value=\"2\"/></card></interface>";
        App.instance.loadDocument(new ByteArrayInputStream(deck.getBytes("UTF-8")));
        waitForPage("@n#c");
        // The two inputs with one name stay two items, and the second keeps its own value, 2.
        h.waitUntil("both inputs", 3000, () -> App.instance.currentPage.items.size() == 2
                && "2".equals(((TagElement) App.instance.currentPage.items.get(1)).args[2]));
    }

    /** Shows the one card of a deck with this content. */
    private void load(String content) throws Exception {
        // The deck id t and card id c give the path @t#c that is waited for.
        String deck = "<interface id=\"t\"><card id=\"c\">" + content + "</card></interface>";
        App.instance.loadDocument(new ByteArrayInputStream(deck.getBytes("UTF-8")));
        waitForPage("@t#c");
    }

    private void waitForPage(String path) throws Exception {
        // The null checks let polling start before the app or its first page exists.
        h.waitUntil(path, 5000, () -> App.instance != null && App.instance.currentPage != null
                && App.instance.currentPage.getPath().equals(path));
    }

    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            h.key(c);
        }
    }

    /** Moves the focus to the item with this label (an input by its label), from the top. */
    private void focus(String label) throws Exception {
        // Keys pressed while a dialog shows would go to the dialog, so the focus only moves once
        // none is open.
        h.waitUntil("no dialog", 6000, () -> !App.instance.dialog.showing);
        CardPage page = App.instance.currentPage;
        // Moves up one key at a time and waits for each move, so that keys do not pile up, until
        // index 0.
        while (page.selectedIndex > 0) {
            int index = page.selectedIndex;
            h.key(EmulatorHarness.UP);
            h.waitUntil("focus moves up", 2000, () -> page.selectedIndex < index);
        }
        // Then moves down at most once per item, comparing a LabelItem by its label, a kind-35
        // element by args[7] and anything else by its text.
        for (int i = 0; i < page.items.size(); i++) {
            TagElement current = page.getCurrent();
            String shown = current instanceof LabelItem ? ((LabelItem) current).label
                    : current.kind == 35 ? current.args[7] : texts(current);
            if (label.equals(shown)) {
                return;
            }
            int index = page.selectedIndex;
            h.key(EmulatorHarness.DOWN);
            h.waitUntil("focus moves down", 2000, () -> page.selectedIndex > index);
        }
        throw new AssertionError("no item " + label);
    }

    /** The expanded text nodes under an element, one line each. */
    private static String texts(TagElement element) {
        StringBuilder sb = new StringBuilder();
        // A kind-29 element carries its own text in args[1], which comes before the texts of its
        // children.
        if (element.kind == 29 && element.args[1] != null) {
            sb.append(element.args[1]);
        }
        for (int i = 0; element.children != null && i < element.children.size(); i++) {
            String s = texts((TagElement) element.children.get(i));
            if (s.length() > 0) {
                // Non-empty child texts are joined with newlines.
                sb.append(sb.length() > 0 ? "\n" : "").append(s);
            }
        }
        return sb.toString();
    }

    private List<?> errorReports() throws Exception {
        // Follows private fields from the harness to its server, to the part registered under
        // /PayServer, to its errorReports list.
        Object server = field(h, EmulatorHarness.class, "server");
        Object pay = ((Map<?, ?>) field(server, server.getClass(), "parts")).get("/PayServer");
        // The list object itself is returned, so the wait in the error test sees reports added
        // later.
        return (List<?>) field(pay, pay.getClass(), "errorReports");
    }

    private static Object field(Object o, Class<?> c, String name) throws Exception {
        // setAccessible lets private fields be read.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
