// Stand-in: the platform's document store, as files: job documents read from disk, downloads written to target/documents.
package stubs.host;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.talsatra.connectedsystems.templateframework.sdk.services.exceptions.DocumentDownloadException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives each document an id and keeps its file. At design time templates get id-only documents;
 * for execution they get full ones with a fresh stream. Downloads are saved as
 * target/documents/{folder id}/{file name} under the working directory.
 */
public final class HostDocuments implements DocumentDownloadService {

  private static final AtomicInteger NEXT_ID = new AtomicInteger(1001);

  private final Map<Integer, Path> files = new HashMap<>();

  private final Map<Integer, Long> folders = new HashMap<>();

  /**
   * @param file a file the job names
   * @return an id-only document for it, as Designer has before execution
   */
  public Document designTime(final Path file) {
    if (!Files.isRegularFile(file)) {
      throw new IllegalArgumentException("No document file " + file.toAbsolutePath());
    }
    final int id = NEXT_ID.getAndIncrement();
    files.put(id, file);
    return new Document(id);
  }

  /**
   * @return the document with its content, name, extension, size and folder, read anew from its
   *     file; null for an id this store did not give
   */
  public Document full(final Integer id) {
    final Path file = files.get(id);
    if (file == null) {
      return null;
    }
    final String fileName = file.getFileName().toString();
    final int dot = fileName.lastIndexOf('.');
    try {
      return new Document(id, Files.newInputStream(file), dot < 0 ? null : fileName.substring(dot + 1), fileName,
          (int) Files.size(file), folders.get(id));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Document downloadDocument(final InputStream inputStream, final Long folder, final String filename) {
    try {
      final Path file = Paths.get("target", "documents", String.valueOf(folder)).resolve(Paths.get(filename).getFileName());
      Files.createDirectories(file.getParent());
      Files.copy(inputStream, file, StandardCopyOption.REPLACE_EXISTING);
      final int id = NEXT_ID.getAndIncrement();
      files.put(id, file);
      folders.put(id, folder);
      return full(id);
    } catch (IOException | RuntimeException e) {
      throw new DocumentDownloadException("Could not save " + filename + " in folder " + folder, e);
    }
  }
}
