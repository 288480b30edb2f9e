/*
 * Holds one downloaded document: its section, the full path of its file, the file name and the
 * parsed metadata. The metadata is null when it was missing or unreadable. All four values are set
 * in the constructor and only read after that.
 */
package com.raldalin.utils;

import java.io.Serializable;

public class Document implements Serializable {
    private DocumentType type;
    private String path;
    private MetaData metaData;
    private String fileName;

    public Document(DocumentType type, String path, String fileName, MetaData metaData) {
        this.type = type;
        this.path = path;
        this.metaData = metaData;
        this.fileName = fileName;
    }

    public String getPath() {
        return path;
    }

    public DocumentType getType() {
        return type;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public String getFileName() {
        return fileName;
    }
}
