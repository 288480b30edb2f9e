/*
 * Lists the downloaded documents of each section by reading its folder under the second element of
 * Utils.getFilesDir. loadDocuments turns each subfolder into a Document with its parsed metadata
 * and recounts the unviewed ones. When that count differs from App.unviewed, it stores the new
 * count, saves it and broadcasts "action_update_viewed". enumerateDocuments reports how many
 * entries each downloadable section folder holds.
 */
package com.raldalin.utils;

import android.content.Context;
import android.content.Intent;

import com.raldalin.TorsaTro.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Представляет набор статических методов для получения документов из разделов
 */
public class DataManager {

    /**
     * Метод перечисления документов заданного типа
     *
     * @param type    тип документов {@link DocumentType}
     * @param context текущий контекст
     * @return если раздел есть список содержащихся в нем документов, иначе пустой список
     */
    public static ArrayList<Document> loadDocuments(DocumentType type, Context context) {
        ArrayList<Document> docs = new ArrayList<>();
        // For example, Audio gives "<files dir>/Audio", and QuestionsAndAnswers gives "<files
        // dir>/FAQ".
        String pathToDocs = Utils.getFilesDir(context)[1] + "/" + DocumentType.getFolder(type);
        File file = new File(pathToDocs);
        // A missing or unlistable folder returns the empty list and leaves the unviewed counts
        // untouched.
        if (!file.exists() || file.list() == null)
            return docs;
        int unviewed = 0;
        for (File fileEntry : file.listFiles()) {
            MetaData metaData = null;
            // Each subfolder is one document. The file inside has the folder's own name, so folder
            // "lec1" gives ".../Audio/lec1/lec1".
            File metaDataFile = new File(fileEntry.getAbsolutePath() + "/metadata");
            if (metaDataFile.exists()) {
                try {
                    FileInputStream fin = new FileInputStream(fileEntry.getAbsolutePath() + "/metadata");
                    String json = Utils.readInputStreamAsString(fin, "utf-8");
                    JSONObject jObj = new JSONObject(json);
                    metaData = new MetaData(jObj);
                } catch (IOException | JSONException e) {
                    // Unreadable or malformed metadata leaves metaData null. The document is still
                    // listed but is not counted as unviewed.
                    e.printStackTrace();
                }
            }
            String name = fileEntry.getName();
            Document doc = new Document(
                    type, fileEntry.getAbsolutePath() + "/" + name, name, metaData);
            if (metaData != null && !metaData.isOpened())
                unviewed++;
            docs.add(doc);
        }
        // The count is saved and broadcast only when it changed, so reloading an unchanged folder
        // sends nothing.
        if (App.unviewed.get(type) != unviewed) {
            App.unviewed.put(type, unviewed);
            Utils.saveUnviewed(context);
            Intent intent = new Intent("action_update_viewed");
            context.sendBroadcast(intent);
        }
        return docs;
    }

    public static ArrayList<Document> loadDocuments(String query) {
        return null;
    }

    /**
     * Методо перечисления всех документов
     *
     * @param context текущий контекст
     * @return словарь, содержащий размеры всех разделов
     */
    public static HashMap<DocumentType, Integer> enumerateDocuments(Context context) {
        Object[] pathToDocs = Utils.getFilesDir(context);
        HashMap<DocumentType, Integer> documents = new HashMap<>();
        // Only the four sections that have storage folders are counted.
        for (DocumentType type : DocumentType.typesForDownload) {
            String pathToLocalDocs = pathToDocs[1] + "/" + DocumentType.getFolder(type);
            File folder = new File(pathToLocalDocs);
            if (!folder.exists()) {
                documents.put(type, 0);
            } else {
                String[] list = folder.list();
                if (list != null) {
                    // This counts every entry in the folder, including those without a metadata
                    // file.
                    documents.put(type, list.length);
                } else {
                    documents.put(type, 0);
                }
            }
        }
        return documents;
    }
}
