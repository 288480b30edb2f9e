/*
 * Lists the app's sections. Each constant supplies a URL path fragment from UrlID, a display title
 * and a menu position. The fragment is null for sections without one, and the position is -1 for
 * sections without a place. Static helpers map between types and folder names, lower-cased titles,
 * list positions and file paths. getFolder and getDocumentType must use the same folder names in
 * both directions; for example, QuestionsAndAnswers is stored in "FAQ". typesForDownload names the
 * four sections that own storage folders.
 */
package com.raldalin.utils;

import java.io.Serializable;

/**
 * Типы документов, хранящиеся в приложении
 */
public enum DocumentType implements Serializable {
    Audio {
        @Override
        public String getID() {
            return UrlID.audioURL;
        }

        @Override
        public String getTitle() {
            return "Аудиолекции";
        }

        @Override
        public int getPosition() {
            return 2;
        }
    }, Video {
        @Override
        public String getID() {
            return UrlID.videoURL;
        }

        @Override
        public String getTitle() {
            return "Видеолекции";
        }

        @Override
        public int getPosition() {
            return 1;
        }
    }, QuestionsAndAnswers {
        @Override
        public String getID() {
            return UrlID.questionsURL;
        }

        @Override
        public String getTitle() {
            return "Вопросы и Ответы";
        }

        @Override
        public int getPosition() {
            return 4;
        }
    }, Publications {
        @Override
        public String getID() {
            return UrlID.publicationsURL;
        }

        @Override
        public String getTitle() {
            return "Публикации";
        }

        @Override
        public int getPosition() {
            return 3;
        }
    }, Biography {
        @Override
        public String getID() {
            return UrlID.biographyURL;
        }

        @Override
        public String getTitle() {
            return "Биография";
        }

        @Override
        public int getPosition() {
            return -1;
        }
    }, Reviews {
        @Override
        public String getID() {
            return UrlID.reviewsURL;
        }

        @Override
        public String getTitle() {
            return "Отзывы";
        }

        @Override
        public int getPosition() {
            return -1;
        }
    }, Downloads {
        @Override
        public String getID() {
            return null;
        }

        @Override
        public String getTitle() {
            return "Кабинет";
        }

        @Override
        public int getPosition() {
            return 0;
        }
    }, About {
        @Override
        public String getID() {
            return null;
        }

        @Override
        public String getTitle() {
            return "О приложении";
        }

        @Override
        public int getPosition() {
            return 6;
        }
    }, Undefined {
        @Override
        public String getID() {
            return null;
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public int getPosition() {
            return -1;
        }
    };

    /**
     * These four are the only types with a folder; DataManager.enumerateDocuments iterates over
     * exactly them.
     */
    static public DocumentType[] typesForDownload = {
            Audio, Video, Publications, QuestionsAndAnswers
    };

    /**
     * Only the types in typesForDownload get a folder name; every other type returns null.
     */
    public static String getFolder(DocumentType type) {
        String folder = null;
        switch (type) {
            case Audio:
                folder = "Audio";
                break;
            case Video:
                folder = "Video";
                break;
            case Publications:
                folder = "Publications";
                break;
            case QuestionsAndAnswers:
                folder = "FAQ";
                break;
        }
        return folder;
    }

    /**
     * Matches the lower-cased section title; "вопросы" also maps to QuestionsAndAnswers, and the
     * main menu's "видеоколлекции" and "аудиоколлекции" to Video and Audio. An
     * unknown name gives null, not Undefined.
     */
    public static DocumentType getDocumentTypeFromName(String name) {
        name = name.toLowerCase();
        DocumentType type = null;
        switch (name) {
            case "кабинет":
                type = DocumentType.Downloads;
                break;
            case "биография":
                type = DocumentType.Biography;
                break;
            case "аудиолекции":
            case "аудиоколлекции":
                type = DocumentType.Audio;
                break;
            case "видеолекции":
            case "видеоколлекции":
                type = DocumentType.Video;
                break;
            case "вопросы и ответы":
                type = DocumentType.QuestionsAndAnswers;
                break;
            case "вопросы":
                type = DocumentType.QuestionsAndAnswers;
                break;
            case "публикации":
                type = DocumentType.Publications;
                break;
            case "отзывы":
                type = DocumentType.Reviews;
                break;
            case "о приложении":
                type = DocumentType.About;
                break;
        }
        return type;
    }

    /**
     * This numbering belongs to this mapping alone and is not the getPosition value. Video is 0
     * here but returns 1 from getPosition. Positions outside 0 to 3 give null.
     */
    public static DocumentType getDocumentTypeFromPosition(int position) {
        DocumentType type = null;
        switch (position) {
            case 0:
                type = DocumentType.Video;
                break;
            case 1:
                type = DocumentType.Audio;
                break;
            case 2:
                type = DocumentType.Publications;
                break;
            case 3:
                type = DocumentType.QuestionsAndAnswers;
                break;
        }
        return type;
    }

    public String[] getListOfTypes() {
        return null;
    }

    /**
     * Reads the name of the file's grandparent folder. "/x/Audio/lec1/lec1.mp3" is cut to
     * "/x/Audio/lec1", then to "/x/Audio", then to "Audio". The path needs at least two '/'
     * characters, or substring throws. An unrecognised folder gives null.
     */
    public static DocumentType getDocumentType(String path) {
        String parentDir = path.substring(0, path.lastIndexOf("/"));
        parentDir = parentDir.substring(0, parentDir.lastIndexOf("/"));
        parentDir = parentDir.substring(parentDir.lastIndexOf("/") + 1);
        DocumentType type = null;
        switch (parentDir) {
            case "Audio":
                type = DocumentType.Audio;
                break;
            case "Video":
                type = DocumentType.Video;
                break;
            case "Publications":
                type = DocumentType.Publications;
                break;
            case "FAQ":
                type = DocumentType.QuestionsAndAnswers;
                break;
        }
        return type;
    }

    /**
     * Path fragment that UrlID holds for this section, or null when the section has none.
     */
    public abstract String getID();

    public abstract String getTitle();

    /**
     * Place in the section menu; -1 means the section has no fixed place.
     */
    public abstract int getPosition();
}
