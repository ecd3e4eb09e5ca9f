/*
 * Defines the integration that downloads a Google Drive file into a platform folder, with an
 * optional export format. The form built by getConfiguration asks for a required file ID, an
 * optional file type chosen from a fixed list and a required target folder. At run time, execute
 * normalizes the chosen extension and bundles the folder ID, file ID and extension into a
 * DownloadConfiguration. It then passes that configuration to a DriveClient built around
 * DownloadExecutor, together with a details provider for localized messages and a success mapper
 * that shapes the result. Unlike the other templates, the default client here is built with a
 * custom HTTP transport factory.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DownloadConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.DownloadExecutor;
import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.HttpTransportFactory;
import com.talsatra.connectedsystems.googledrive.shared.UnlimitedHttpTransportFactory;
import com.talsatra.connectedsystems.googledrive.shared.download.DownloadResponseDetailsProvider;
import com.talsatra.connectedsystems.googledrive.shared.download.DownloadResult;
import com.talsatra.connectedsystems.googledrive.shared.download.DownloadSuccessMapper;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.FolderPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * This class is used to download a file from Google Drive into a target folder, optionally exported to a chosen file type.
 */
@TemplateId(name = "DownloadFileIntegration")
public class DownloadFileIntegration extends SimpleIntegrationTemplate {

  /**
   * These keys name the form fields and are also the localizer keys for their labels and
   * instructions.
   */
  public static final String FOLDER_KEY = "folder";
  public static final String FILE_ID_KEY = "fileId";
  public static final String FILE_TYPE_KEY = "fileType";
    
  /**
   * Eighteen export choices, each showing an uppercase name to the designer and storing the
   * lowercase extension; for example, picking "DOCX" stores "docx".
   */
  public static final List<Choice> FILE_TYPE_CHOICES = Arrays.asList(
      Choice.builder().name("PDF").value("pdf").build(),
      Choice.builder().name("DOC").value("doc").build(),
      Choice.builder().name("DOCX").value("docx").build(),
      Choice.builder().name("XLSX").value("xlsx").build(),
      Choice.builder().name("PPTX").value("pptx").build(),
      Choice.builder().name("HTML").value("html").build(),
      Choice.builder().name("ZIP").value("zip").build(),
      Choice.builder().name("PNG").value("png").build(),
      Choice.builder().name("JPEG").value("jpeg").build(),
      Choice.builder().name("CSV").value("csv").build(),
      Choice.builder().name("TXT").value("txt").build(),
      Choice.builder().name("JSON").value("json").build(),
      Choice.builder().name("RTF").value("rtf").build(),
      Choice.builder().name("EPUB").value("epub").build(),
      Choice.builder().name("ODS").value("ods").build(),
      Choice.builder().name("TSV").value("tsv").build(),
      Choice.builder().name("SVG").value("svg").build(),
      Choice.builder().name("ODP").value("odp").build()
  );
  /**
   * The client returns a DownloadResult rather than a Drive File, which DownloadSuccessMapper
   * turns into the response.
   */
  private final DriveClient<DownloadConfiguration, DownloadResult, DownloadExecutor> driveClient;
  private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

  public DownloadFileIntegration() {
    // The default client is built with UnlimitedHttpTransportFactory through the two-argument
    // DriveClient constructor.
    HttpTransportFactory httpTransportFactory = new UnlimitedHttpTransportFactory();
    driveClient = new DriveClient<>(DownloadExecutor::create, httpTransportFactory);
    localizerFactory = GoogleDriveLocalizer::createInstance;
  }

  /**
   * Constructor for tests, taking a prebuilt client and localizer factory.
   */
  @VisibleForTesting
  public DownloadFileIntegration(DriveClient<DownloadConfiguration, DownloadResult, DownloadExecutor> driveClient, Function<Locale, GoogleDriveLocalizer> localizerFactory) {
    this.driveClient = driveClient;
    this.localizerFactory = localizerFactory;
  }
  @Override
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext
  ) {
    // A localizer for the designer's locale supplies every label and instruction on the form.
    final GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    // Only the file type is optional; the file ID and the folder are both required. The folder
    // uses FolderPropertyDescriptor, whose stored value is read back as a Long.
    return integrationConfiguration.setProperties(
        textProperty(FILE_ID_KEY)
            .label(localizer.getIntLabel(FILE_ID_KEY))
            .instructionText(localizer.getIntInstructions(FILE_ID_KEY))
            .isExpressionable(true)
            .isRequired(true)
            .build(),

        dropdownProperty(FILE_TYPE_KEY, FILE_TYPE_CHOICES)
            .label(localizer.getIntLabel(FILE_TYPE_KEY))
            .instructionText(localizer.getIntInstructions(FILE_TYPE_KEY))
            .isExpressionable(true)
            .build(),
        
        FolderPropertyDescriptor.builder()
            .key(FOLDER_KEY)
            .label(localizer.getIntLabel(FOLDER_KEY))
            .instructionText(localizer.getIntInstructions(FOLDER_KEY))
            .isRequired(true)
            .isExpressionable(true)
            .build()
    );
  }

  @Override
  protected IntegrationResponse execute(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext
  ) {

    // The folder property stores a numeric folder ID, so it is read as a Long.
    Long folderId = integrationConfiguration.getValue(FOLDER_KEY);

    String fileId = integrationConfiguration.getValue(FILE_ID_KEY);

    // The file type may be null when no format was chosen, and the null is passed on unchanged.
    String fileExtension = integrationConfiguration.getValue(FILE_TYPE_KEY);
    if (fileExtension != null) {
      // Typed expressions may differ from the dropdown values, so input is trimmed and lowercased;
      // for example, " PDF " becomes "pdf" to match the stored choice value.
      fileExtension = fileExtension.trim().toLowerCase();
    }

    // The extension is the last constructor argument, after the folder and file IDs.
    DownloadConfiguration downloadConfiguration = new DownloadConfiguration(folderId, fileId, fileExtension);

    // A second localizer is created here so the details provider can word its messages in the
    // designer's locale.
    DownloadResponseDetailsProvider downloadResponseDetailsProvider = new DownloadResponseDetailsProvider(localizerFactory.apply(executionContext.getDesignerLocale()));

    // The mapper gets the execution context and the same configuration, so it can build the
    // success result from the request details.
    DownloadSuccessMapper downloadSuccessMapper = new DownloadSuccessMapper(executionContext, downloadConfiguration);

    // The four-argument overload plugs in the custom details provider and success mapper for this
    // download.
    return driveClient.executeIntegrationOperation(
        executionContext,
        downloadConfiguration,
        downloadResponseDetailsProvider,
        downloadSuccessMapper);
  }
}
