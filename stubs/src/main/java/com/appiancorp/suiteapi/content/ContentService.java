// Stand-in: the Talsatra platform's API (the platform is not available).
package com.appiancorp.suiteapi.content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The platform's documents and folders, kept as files under a root directory: document {@code id}
 * of folder {@code f} is {@code <root>/<f>/<id>/<name>}. Documents that already exist elsewhere can
 * be registered under their id.
 */
public class ContentService {

  private final File root;
  private final Map<Long, File> registered = new LinkedHashMap<Long, File>();

  public ContentService(final File root) {
    this.root = root;
  }

  /** Makes an existing file the content of the document with this id. */
  public void registerDocument(final Long documentId, final File file) {
    registered.put(documentId, file);
  }

  /** Creates a document in the folder from the stream and returns its id. */
  public synchronized Long addDocument(final Long folderId, final String name, final InputStream content)
      throws IOException {
    final Long documentId = Long.valueOf(lastDocumentId() + 1);
    final Path target = root.toPath().resolve(folderId.toString()).resolve(documentId.toString()).resolve(name);
    Files.createDirectories(target.getParent());
    Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
    return documentId;
  }

  /** The content of the document, or null when there is no document with this id. */
  public File getDocumentFile(final Long documentId) throws IOException {
    if (registered.containsKey(documentId)) {
      return registered.get(documentId);
    }
    try (Stream<Path> files = documents()) {
      return files.filter(p -> p.getParent().getFileName().toString().equals(documentId.toString()))
          .map(Path::toFile).findFirst().orElse(null);
    }
  }

  private long lastDocumentId() throws IOException {
    long last = registered.keySet().stream().mapToLong(Long::longValue).max().orElse(0L);
    try (Stream<Path> files = documents()) {
      return Math.max(last, files.mapToLong(p -> Long.parseLong(p.getParent().getFileName().toString()))
          .max().orElse(0L));
    }
  }

  private Stream<Path> documents() throws IOException {
    if (!root.isDirectory()) {
      return Stream.empty();
    }
    return Files.walk(root.toPath(), 3).filter(p -> root.toPath().relativize(p).getNameCount() == 3);
  }
}
