/*
 * Holds the site's base URL, the URL of its metadata endpoint and the path fragment for each
 * section. DocumentType.getID returns those fragments.
 */
package com.raldalin.utils;

public class UrlID {
    final static String audioURL = "/audio/";
    final static String videoURL = "/video/";
    static String publicationsURL = "/books-and-publications/";
    static String questionsURL = "/faq/";
    static String biographyURL = "/biography/";
    static String reviewsURL = "/wishes/";
    public static String baseUrl = "http://lecturer-site.example";
    public static String metaData = "http://lecturer-site.example/include/app/file_stat.php";
}
