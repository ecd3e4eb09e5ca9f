package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.io.InputStream;

/**
 * This class represents a Document object. A Document property can be defined using
 * the {@link DocumentPropertyDescriptor}.
 */
public final class Document {

  private Integer id;

  private InputStream inputStream;

  private String extension;

  private String fileName;

  private Integer fileSize;

  private Long parentFolderId;

  /**
   * This is a shared placeholder with id -1. Like every id-only document, its stream throws on
   * read and its other fields are null.
   */
  private static final Document EMPTY_DOCUMENT = new Document(-1);

  /**
   * Constructs a {@link Document} object from the provided data which can be fetched from the provided InputStream.
   *
   * @param id Unique identifier of a {@link Document}.
   * @param inputStream Input stream with the data attached to the document.
   * @param extension Extension of a {@link Document}.
   * @param fileName Name of a {@link Document}.
   * @param fileSize File size of a document
   * @param parentFolderId Parent folder id of a {@link Document}.
   */
  public Document(final Integer id, final InputStream inputStream, final String extension, final String fileName,
                  final Integer fileSize, final Long parentFolderId) {
    this.id = id;
    this.inputStream = inputStream;
    this.extension = extension;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.parentFolderId = parentFolderId;
  }

  /**
   * Creates a {@link Document} that only carries its id. Reading its input stream
   * throws an exception.
   *
   * @param id Unique identifier of the {@link Document} object.
   */
  public Document(final Integer id) {
    // Any read attempt fails, so an id-only document can carry an id but no content. Extension,
    // name, size and folder stay null.
    this.inputStream = new InputStream() {
      @Override
      public int read() throws RuntimeException {
        throw new RuntimeException("Documents cannot be read outside of the execute method");
      }
    };
    this.id = id;

  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getExtension() {
    return extension;
  }

  public String getFileName() {
    return fileName;
  }

  public Integer getFileSize() {
    return fileSize;
  }

  /**
   * returns the parent folder id of a {@link Document}.
   *
   * @return the parent folder id of a {@link Document}.
   */
  public Long getParentFolderId() {
    return parentFolderId;
  }

  public Integer getId() {
    return id;
  }

  /**
   * The same instance is returned on every call, so its getId always gives -1.
   */
  public static Document emptyDocument() {
    return Document.EMPTY_DOCUMENT;
  }
}
