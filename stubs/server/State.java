/*
 * Stand-in server part (see StubServer): what the stand-in remembers while it runs (in memory):
 * the users it registered and their sign-in sessions, bookshelves, comments, ratings, reports,
 * read counters and the visit counts the client reports. The users, their bookshelves, comments
 * and ratings are also kept in the file -Dstub.state names (run.sh names one), read back at start.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class State {

    static final class User {
        final String number;
        String password;
        final Set<Integer> bag = new LinkedHashSet<Integer>();

        User(String number, String password) {
            this.number = number;
            this.password = password;
        }
    }

    static final class Comment {
        final String user;
        final String text;
        final long time;

        Comment(String user, String text, long time) {
            this.user = user;
            this.text = text;
            this.time = time;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private int nextNumber = 800001;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    /** sid -> user number */
    final Map<String, String> sessions = new HashMap<String, String>();
    final Map<Integer, List<Comment>> comments = new HashMap<Integer, List<Comment>>();
    /** book -> (rater -> score -2..2) */
    final Map<Integer, Map<String, Integer>> ratings = new HashMap<Integer, Map<String, Integer>>();
    final Map<Integer, Integer> reads = new HashMap<Integer, Integer>();
    final Map<Integer, Integer> errorReports = new HashMap<Integer, Integer>();
    final List<String> feedback = new ArrayList<String>();
    /** vps -> page views reported with getyd.jsp's pv */
    final Map<String, Integer> pageViews = new HashMap<String, Integer>();
    /** vps -> stats requests (funid=2) */
    final Map<String, Integer> statsReports = new HashMap<String, Integer>();
    /** vps -> chapter pages served since the last funid=10 */
    final Map<String, Integer> chaptersServed = new HashMap<String, Integer>();
    /** vps (or "") -> last registration code shown */
    final Map<String, String> codes = new HashMap<String, String>();

    State() {
        String f = System.getProperty("stub.state");
        if (f == null || !new File(f).exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            for (int n = in.readInt(); n > 0; n--) {
                User u = new User(in.readUTF(), in.readUTF());
                for (int b = in.readInt(); b > 0; b--) {
                    u.bag.add(in.readInt());
                }
                users.put(u.number, u);
                nextNumber = Math.max(nextNumber, Integer.parseInt(u.number) + 1);
            }
            for (int n = in.readInt(); n > 0; n--) {
                List<Comment> l = new ArrayList<Comment>();
                comments.put(in.readInt(), l);
                for (int c = in.readInt(); c > 0; c--) {
                    l.add(new Comment(in.readUTF(), in.readUTF(), in.readLong()));
                }
            }
            for (int n = in.readInt(); n > 0; n--) {
                Map<String, Integer> m = new HashMap<String, Integer>();
                ratings.put(in.readInt(), m);
                for (int r = in.readInt(); r > 0; r--) {
                    m.put(in.readUTF(), in.readInt());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** writes the users, their bookshelves, comments and ratings to the file -Dstub.state names */
    synchronized void save() {
        String f = System.getProperty("stub.state");
        if (f == null) {
            return;
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeInt(users.size());
            for (User u : users.values()) {
                out.writeUTF(u.number);
                out.writeUTF(u.password);
                out.writeInt(u.bag.size());
                for (int b : u.bag) {
                    out.writeInt(b);
                }
            }
            out.writeInt(comments.size());
            for (Map.Entry<Integer, List<Comment>> e : comments.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().size());
                for (Comment c : e.getValue()) {
                    out.writeUTF(c.user);
                    out.writeUTF(c.text);
                    out.writeLong(c.time);
                }
            }
            out.writeInt(ratings.size());
            for (Map.Entry<Integer, Map<String, Integer>> e : ratings.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().size());
                for (Map.Entry<String, Integer> r : e.getValue().entrySet()) {
                    out.writeUTF(r.getKey());
                    out.writeInt(r.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized User register(String password) {
        String number = String.valueOf(nextNumber++);
        User u = new User(number, password);
        users.put(number, u);
        save();
        return u;
    }

    /** a new session id for a signed-in user */
    synchronized String signIn(User u) {
        String sid = "S" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        sessions.put(sid, u.number);
        return sid;
    }

    synchronized void signOut(String sid) {
        sessions.remove(sid);
    }

    /** The user a request speaks for: by session id (sid or cookie), else by a registered number. */
    synchronized User userOf(Req r) {
        for (String key : new String[] {r.get("sid"), r.cookie(StubServer.SESSION_COOKIE)}) {
            if (sessions.containsKey(key)) {
                return users.get(sessions.get(key));
            }
        }
        for (String key : new String[] {r.get("sid"), r.get("ggnum")}) {
            if (users.containsKey(key)) {
                return users.get(key);
            }
        }
        return null;
    }

    synchronized boolean liveSession(Req r) {
        return sessions.containsKey(r.get("sid")) || sessions.containsKey(r.cookie(StubServer.SESSION_COOKIE));
    }

    synchronized String newCode(String vps) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(vps, code);
        return code;
    }

    /** a code matches the last one shown to this vps; with none shown any non-empty code passes */
    synchronized boolean checkCode(String vps, String code) {
        String shown = codes.get(vps);
        if (shown == null) {
            return code.length() > 0;
        }
        codes.remove(vps);
        return shown.equals(code);
    }

    synchronized void count(Map<String, Integer> m, String key, int by) {
        Integer n = m.get(key);
        m.put(key, (n == null ? 0 : n) + by);
    }

    synchronized int get(Map<String, Integer> m, String key) {
        Integer n = m.get(key);
        return n == null ? 0 : n;
    }

    synchronized void countRead(int book) {
        Integer n = reads.get(book);
        reads.put(book, (n == null ? 0 : n) + 1);
    }

    synchronized int readsOf(int book) {
        Integer n = reads.get(book);
        return n == null ? 0 : n;
    }

    synchronized int rate(int book, String rater, int score) {
        Map<String, Integer> m = ratings.get(book);
        if (m == null) {
            m = new HashMap<String, Integer>();
            ratings.put(book, m);
        }
        m.put(rater, score);
        save();
        return m.size();
    }

    synchronized int raters(int book) {
        Map<String, Integer> m = ratings.get(book);
        return m == null ? 0 : m.size();
    }

    /** average score times 10 (e.g. 15 = 1.5), 0 without ratings */
    synchronized int averageTimes10(int book) {
        Map<String, Integer> m = ratings.get(book);
        if (m == null || m.isEmpty()) {
            return 0;
        }
        int sum = 0;
        for (int v : m.values()) {
            sum += v;
        }
        return Math.round(sum * 10f / m.size());
    }

    synchronized int addComment(int book, String user, String text) {
        List<Comment> l = comments.get(book);
        if (l == null) {
            l = new ArrayList<Comment>();
            comments.put(book, l);
        }
        l.add(0, new Comment(user, text, System.currentTimeMillis()));
        save();
        return l.size();
    }

    synchronized List<Comment> commentsOf(int book) {
        List<Comment> l = comments.get(book);
        return l == null ? new ArrayList<Comment>() : new ArrayList<Comment>(l);
    }

    synchronized int commentsBy(String user) {
        int n = 0;
        for (List<Comment> l : comments.values()) {
            for (Comment c : l) {
                if (c.user.equals(user)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** true when added, false when it was there */
    synchronized boolean bagAdd(User u, int book) {
        boolean added = u.bag.add(book);
        save();
        return added;
    }

    synchronized boolean bagRemove(User u, int book) {
        boolean removed = u.bag.remove(book);
        save();
        return removed;
    }

    synchronized List<Integer> bagOf(User u) {
        return new ArrayList<Integer>(u.bag);
    }

    synchronized int bagCount(int book) {
        int n = 0;
        for (User u : users.values()) {
            if (u.bag.contains(book)) {
                n++;
            }
        }
        return n;
    }

    synchronized int reportError(int book) {
        Integer n = errorReports.get(book);
        errorReports.put(book, (n == null ? 0 : n) + 1);
        return n == null ? 1 : n + 1;
    }

    synchronized int addFeedback(String text) {
        feedback.add(text);
        return feedback.size();
    }
}
