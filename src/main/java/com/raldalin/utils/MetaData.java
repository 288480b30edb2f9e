/*
 * Holds a document's stored metadata, parsed from JSON: title, image URL, section, the opened flag
 * and the image's file name. The image comes from img_big, falling back to img_small when img_big
 * is absent, JSON null or the string "null". saveMetaData writes the fields back as JSON in the
 * file "<path>metadata", so the path must end with a separator. Keys missing from the JSON leave
 * their fields null, and the opened flag false.
 */
package com.raldalin.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Все документ, закачанные в приложение, хранят метаданные,
 * содержащие информацию о том, открывался ли документ, или нет,
 * а также основную информацию, такую как название, изображение (если применимо)
 */
public class MetaData {
    private String title;
    private String image;
    private String section;
    private String imageName;
    private boolean isOpened = false;

    public MetaData(JSONObject data) throws JSONException {
        String title = null, image = null;
        if (data.has("title"))
            title = data.getString("title");
        if (data.has("img_big") && !data.isNull("img_big"))
            image = data.getString("img_big");
        if ((image == null || image.equals("null")) && data.has("img_small") && !data.isNull("img_small"))
            image = data.getString("img_small");
        if (image != null && image.lastIndexOf('/') != -1) {
            imageName = image.substring(image.lastIndexOf('/'));
        }
        if (data.has("is_opened")) {
            // A non-boolean value makes getBoolean throw, and the constructor passes that
            // JSONException on.
            isOpened = data.getBoolean("is_opened");
        }
        if (data.has("section"))
            section = data.getString("section");
        this.image = image;
        this.title = title;
    }

    /**
     * Сохранение метаданных в JSON формате
     *
     * @param path путь, по которому необходимо сохранить файл с метаданными
     */
    public void saveMetaData(String path) {
        JSONObject result = new JSONObject();
        try {
            if (title != null)
                result.put("title", title);
            if (image != null)
                result.put("img_big", image);
            if (section != null)
                result.put("section", section);
            // The opened flag is always written, so a saved file always records whether the
            // document has been opened.
            result.put("is_opened", isOpened);
            Utils.writeToFile(result.toString(), path + "metadata");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return image;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public String getSection() {
        return section;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    /**
     * Returns the file name taken from the image URL, not the URL, which getImageUrl returns.
     */
    public String getImage() {
        return imageName;
    }
}
