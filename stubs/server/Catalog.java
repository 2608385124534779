/*
 * Stand-in server part (see StubServer): the stand-in's own small book catalogue, read from the
 * plain text files under stubs/server/data/ (see data/README.txt).
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {

    static final class Chapter {
        final int no;
        final String title;
        final List<String> paragraphs;

        Chapter(int no, String title, List<String> paragraphs) {
            this.no = no;
            this.title = title;
            this.paragraphs = paragraphs;
        }

        int words() {
            int n = 0;
            for (String p : paragraphs) {
                n += p.length();
            }
            return n;
        }
    }

    static final class Book {
        final int id;
        final String title;
        final String author;
        final int category;
        final String status;
        final List<String> intro;
        final List<Chapter> chapters = new ArrayList<Chapter>();

        Book(int id, Map<String, String> props, List<String> intro) {
            this.id = id;
            this.title = props.get("title");
            this.author = props.get("author");
            this.category = Integer.parseInt(props.get("category"));
            this.status = props.containsKey("status") ? props.get("status") : "";
            this.intro = intro;
        }

        /** chapter by 1-based number, or null */
        Chapter chapter(int no) {
            return no >= 1 && no <= chapters.size() ? chapters.get(no - 1) : null;
        }

        int words() {
            int n = 0;
            for (Chapter c : chapters) {
                n += c.words();
            }
            return n;
        }
    }

    final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
    final Map<Integer, Book> books = new LinkedHashMap<Integer, Book>();

    Catalog(File dir) throws IOException {
        for (String line : lines(new File(dir, "categories.txt"))) {
            int bar = line.indexOf('|');
            categories.put(Integer.valueOf(line.substring(0, bar).trim()), line.substring(bar + 1).trim());
        }
        File[] bookDirs = new File(dir, "books").listFiles();
        if (bookDirs == null) {
            throw new IOException("no books under " + dir);
        }
        Arrays.sort(bookDirs);
        for (File bd : bookDirs) {
            if (!bd.isDirectory()) {
                continue;
            }
            Map<String, String> props = new LinkedHashMap<String, String>();
            for (String line : lines(new File(bd, "book.txt"))) {
                int eq = line.indexOf('=');
                props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            Book b = new Book(Integer.parseInt(bd.getName()), props, lines(new File(bd, "intro.txt")));
            File[] files = bd.listFiles();
            Arrays.sort(files);
            for (File f : files) {
                if (f.getName().matches("\\d+\\.txt")) {
                    List<String> l = lines(f);
                    b.chapters.add(new Chapter(b.chapters.size() + 1, l.get(0),
                            new ArrayList<String>(l.subList(1, l.size()))));
                }
            }
            books.put(b.id, b);
        }
    }

    Book book(String id) {
        try {
            return books.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    List<Book> inCategory(int cid) {
        List<Book> l = new ArrayList<Book>();
        for (Book b : books.values()) {
            if (b.category == cid) {
                l.add(b);
            }
        }
        return l;
    }

    /** st 2 = by author, else by title; case-insensitive substring match */
    List<Book> search(String key, int st) {
        List<Book> l = new ArrayList<Book>();
        String k = key.toLowerCase();
        for (Book b : books.values()) {
            String field = st == 2 ? b.author : b.title;
            if (k.length() > 0 && field.toLowerCase().contains(k)) {
                l.add(b);
            }
        }
        return l;
    }

    /** non-empty lines, trimmed, '#' lines skipped */
    private static List<String> lines(File f) throws IOException {
        List<String> l = new ArrayList<String>();
        for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            s = s.trim();
            if (s.length() > 0 && !s.startsWith("#")) {
                l.add(s);
            }
        }
        return l;
    }
}
