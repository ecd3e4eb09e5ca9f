/*
 * Holds the fixed strings and numbers for a DocuSign connected-system template, grouped into
 * nested holder classes: connected-system property keys, integration property keys and
 * placeholders, REST URL templates, JSON field names and values, and HTTP error field names. URL
 * templates are String.format patterns whose %s slots are filled in order, starting with the
 * instance URL and account ID. Several URL values are computed from fields of the URL class while
 * that class initializes, so their order in that class matters. Most holders hide their
 * constructor and are only read through their static fields.
 */
package com.talsatra.connectedsystems.templates.docusign;

public final class DocuSignConstant {

    /**
     * Matches a GUID of 8-4-4-4-12 hex digits, optionally wrapped in braces;
     * ENVELOPE_ID_PLACEHOLDER is a value that matches.
     */
    public static final String GUID_REGEX_PATTERN = "^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1})$";
    /**
     * Pairs the GUID pattern above with an email alternative: a local part of letters, digits,
     * underscore, hyphen or plus with optional dot-separated segments, then @, a domain, and a
     * final label of at least two letters, such as the "example.com" ending of
     * EMAIL_ID_PLACEHOLDER.
     */
    public static final String GUID_OR_EMAIL_ID_REGEX_PATTERN = "^(\\{{0,1}([0-9a-fA-F]){8}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){4}-([0-9a-fA-F]){12}\\}{0,1})|([_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,}))$";
    /**
     * 26214400 = 25 × 1024 × 1024; the download limit below is three times that, 75 × 1024 × 1024.
     */
    public static final int MAX_DOCUMENT_SIZE = 26214400;
    public static final int MAX_DOCUMENT_DOWNLOAD_SIZE = 78643200;


    /**
     * The class is final and this constructor is private, so the outer holder can never be
     * instantiated or subclassed.
     */
    private DocuSignConstant() {
        // Hidden constructor
    }

    /**
     * Keys and defaults for the connected system's own configuration; the three template keys at
     * the end tell apart the OAuth, basic-auth and JWT-grant variants.
     */
    public static final class ConnectedSystem {

        public static final String AUTH_INFO_KEY = "authInfo";
        public static final String LINK_INFO_KEY = "linkInfo";
        public static final String INSTANCE_URL_KEY = "instanceURL";
        public static final String ACCOUNT_ID_KEY = "accountID";
        public static final String USER_ID_KEY = "userID";
        public static final String PASSWORD_KEY = "password";
        public static final String INTEGRATIONKEY_KEY = "integrationKey";
        public static final String INSTANCE_URL_PLACEHOLDER = "https://demo.docusign.net";
        public static final String CALLBACK_URL_INSTRUCTIONS = "callbackURLInstructions";
        public static final String CLIENT_SECRET_KEY = "clientSecretKey";
        /**
         * Holds the same value as AUTH_INFO_KEY, so both names refer to the same configuration
         * entry.
         */
        public static final String AUTHENTICATION_INFORMATION = "authInfo";
        public static final String ENVIRONMENT_KEY = "environmentKey";
        /**
         * These two values are dotted label keys, not URLs; the matching hosts are
         * DEVELOPMENT_ENVIRONMENT and PRODUCTION_ENVIRONMENT in URL.
         */
        public static final String DEVELOPMENT_ENVIRONMENT_KEY = "connectedsystem.dev.environment.label";
        public static final String PRODUCTION_ENVIRONMENT_KEY = "connectedsystem.prod.environment.label";
        public static final String SCOPE = "signature";
        public static final String PRIVATE_RSA_KEY = "privateRsaKey";
        public static final String OAUTH_CONNECTED_SYSTEM_TEMPLATE_KEY = "DocuSignOAuthConnectedSystem";
        public static final String BASIC_AUTH_CONNECTED_SYSTEM_TEMPLATE_KEY = "DocuSignBasicAuthConnectedSystem";
        public static final String JWT_GRANT_CONNECTED_SYSTEM_TEMPLATE_KEY = "DocuSignJWTGrantConnectedSystem";

        private ConnectedSystem() {

        }
    }

    /**
     * Property keys, example expressions and placeholder values for the integration operations.
     */
    public static final class IntegrationConfiguration {

        public static final String ENVELOPE_DEFINITION_KEY = "definitionkey";
        public static final String ENVELOPE_DOCUMENT = "envelopeDocument";
        public static final String DOCUMENT_PROPERTIES_KEY = "documentProperties";
        public static final String DOCUMENT_PROPERTIES_WRAPPER_KEY = "documentPropertiesWrapper";
        public static final String DOCUMENT_LIST_KEY = "documentList";
        public static final String TALSATRA_DOCUMENT = "talsatraDocument";
        public static final String DOCUMENT_ID = "documentId";
        public static final String NAME = "name";
        public static final String ENVELOPE_ID_KEY = "envelopeIDKey";
        /**
         * Both examples are stored as expression text beginning with "=", and each one builds a
         * JSON object through a!toJson.
         */
        public static final String CREATE_ENVELOPE_DEFINITION_INSTRUCTION_EXAMPLE =
                "=a!toJson({ emailSubject: \"Draft\", recipients: null})";
        public static final String UPDATE_ENVELOPE_DEFINITION_INSTRUCTION_EXAMPLE =
                "=a!toJson({ status: \"voided\", voidedReason: \"The reason for voiding the envelope\"})";
        public static final String ENVELOPE_ID_PLACEHOLDER = "93be49ab-afa0-4adf-933c-f752070d71ec";
        /**
         * Holds the same header name as JsonKeys.X_DOCUSIGN_AUTHENTICATION; changing only one
         * makes them differ.
         */
        public static final String AUTHORIZATION = "X-DocuSign-Authentication";
        public static final String HIDDEN_SPECIAL_CHARSET = "****";
        public static final String DOCUMENT_ID_KEY = "documentIDKey";
        public static final String DOCUMENT_FOLDER_KEY = "documentFolderKey";
        public static final String RECIPIENT_NAME_KEY = "recipientName";
        public static final String RECIPIENT_ID_KEY = "recipientID";
        public static final String RECIPIENT_EMAIL_KEY = "recipientEmail";
        public static final String CLIENT_ID_KEY = "clientID";
        public static final String RETURN_URL_KEY = "returnURL";
        public static final String INCLUDE_KEY = "include";
        /**
         * The default include list names three of the nine values listed in
         * INCLUDE_INSTRUCTION_EXAMPLE below.
         */
        public static final String INCLUDE_PARAM_PLACEHOLDER = "tabs, recipients, custom_fields";
        public static final String INCLUDE_INSTRUCTION_EXAMPLE = "custom_fields, documents, attachments, extensions, folders, " +
                "recipients, powerform, tabs, payment_tabs";
        public static final String EMAIL_SUBJECT = "emailSubject";
        public static final String MESSAGE = "message";
        public static final String SIGNER_FULL_NAME_PLACEHOLDER = "John Doe";
        public static final String EMAIL_ID_PLACEHOLDER = "john.doe@example.com";
        public static final String ON_BEHALF_FROM = "onBehalfFrom";
        public static final String MULTI_DOCUMENTS_KEY = "documents";
        public static final String IS_LIST_OF_DOCUMENTS = "isListOfDocuments";
        public static final String FIELDS = "fields";
        public static final String FILTERS_KEY = "filters";

        private IntegrationConfiguration() {

        }

    }

    public static final class Integration {

        /**
         * The key and placeholder repeat the values in IntegrationConfiguration, so a change to
         * one set must also be made to the other.
         */
        public static final String ENVELOPE_ID_KEY = "envelopeIDKey";
        public static final String ENVELOPE_ID_PLACEHOLDER = "93be49ab-afa0-4adf-933c-f752070d71ec";

        private Integration() {

        }
    }

    /**
     * Every REST template here is filled with String.format, and the slot count must match the
     * argument count: LIST_USERS takes two, RETRIEVE_ENVELOPE_URL three and DOWNLOAD_DOCUMENT_URL
     * four.
     */
    public static final class URL {

        /**
         * Resolves to the same text as LIST_USERS, which appends "users" to URL_CONTEXT_PATH, so
         * both give ".../accounts/A/users" for account "A".
         */
        public static final String BASIC_AUTH_URL = "%s/restapi/v2.1/accounts/%s/users";
        /**
         * This path ends in a slash, so resources appended to it start without one.
         */
        public static final String URL_CONTEXT_PATH = "%s/restapi/v2.1/accounts/%s/";
        public static final String ENVELOPE_RESOURCE = "envelopes/%s";
        /**
         * Takes three arguments in order: instance URL, account ID and envelope ID.
         */
        public static final String LIST_DOCUMENTS_URL = URL_CONTEXT_PATH.concat(ENVELOPE_RESOURCE).concat("/documents");
        /**
         * Formats to the same path as UPDATE_ENVELOPE_URL:
         * "%s/restapi/v2.1/accounts/%s/envelopes/%s".
         */
        public static final String RETRIEVE_ENVELOPE_URL = URL_CONTEXT_PATH.concat(ENVELOPE_RESOURCE);
        /**
         * Unlike URL_CONTEXT_PATH, this path has no trailing slash, so each template built on it
         * adds its next segment with a leading "/".
         */
        public static final String CREATE_ENVELOPE_URL = "%s/restapi/v2.1/accounts/%s/envelopes";
        public static final String UPDATE_ENVELOPE_URL = CREATE_ENVELOPE_URL.concat("/%s");
        public static final String ADD_DOCUMENT_URL = CREATE_ENVELOPE_URL.concat("/%s/documents");
        /**
         * Takes four arguments in order: instance URL, account ID, envelope ID and document ID.
         * For example, account "A", envelope "E" and document "1" give
         * ".../accounts/A/envelopes/E/documents/1".
         */
        public static final String DOWNLOAD_DOCUMENT_URL = ADD_DOCUMENT_URL.concat("/%s");
        /**
         * Takes instance URL, account ID and envelope ID, and gives
         * ".../envelopes/E/views/recipient" for envelope "E".
         */
        public static final String SIGNING_URL = CREATE_ENVELOPE_URL.concat("/%s/views/recipient");
        public static final String LIST_AUDIT_EVENTS_URL = URL_CONTEXT_PATH.concat(ENVELOPE_RESOURCE).concat("/audit_events");

        public static final String LIST_USERS = URL_CONTEXT_PATH.concat("users");

        public static final String OAUTH_BASE_URL = "%s/auth";
        public static final String TOKEN_BASE_URL = "%s/token";
        /**
         * Private pattern used to build the two domains below: "account-d" gives
         * "account-d.docusign.com" and "account" gives "account.docusign.com".
         */
        private static final String DOCUSIGN_DOMAIN = "%s.docusign.com";
        /**
         * Takes a bare domain such as DEVELOPMENT_DOMAIN, not a URL, because the template already
         * contains the scheme.
         */
        public static final String JWT_TOKEN_BASE_URL = "https://%s/oauth/token";
        /**
         * Values built with String.format are not compile-time constants and are initialized in
         * textual order. Each must stay below the non-constant fields it formats. Because the
         * references are qualified, moving one above would still compile, but "null" would end up
         * in the URL.
         */
        public static final String DEVELOPMENT_DOMAIN = String.format(DocuSignConstant.URL.DOCUSIGN_DOMAIN, "account-d");
        public static final String PRODUCTION_DOMAIN = String.format(DocuSignConstant.URL.DOCUSIGN_DOMAIN, "account");
        private static final String DOCUSIGN_DOMAIN_URL = "https://%s";
        public static final String DEVELOPMENT_ENVIRONMENT = String.format(DocuSignConstant.URL.DOCUSIGN_DOMAIN_URL,
                DocuSignConstant.URL.DEVELOPMENT_DOMAIN);
        public static final String PRODUCTION_ENVIRONMENT = String.format(DocuSignConstant.URL.DOCUSIGN_DOMAIN_URL,
                DocuSignConstant.URL.PRODUCTION_DOMAIN);
        private static final String AUTH_BASE_URL = "https://%s/oauth";
        public static final String DEVELOPMENT_ENVIRONMENT_BASE_URL = String.format(DocuSignConstant.URL.AUTH_BASE_URL,
                DocuSignConstant.URL.DEVELOPMENT_DOMAIN);
        public static final String PRODUCTION_ENVIRONMENT_BASE_URL = String.format(DocuSignConstant.URL.AUTH_BASE_URL,
                DocuSignConstant.URL.PRODUCTION_DOMAIN);

        /**
         * Takes two arguments, instance URL and account ID, and ends in "envelopes/status" with no
         * envelope ID slot.
         */
        public static final String LIST_ENVELOPES = URL_CONTEXT_PATH.concat("envelopes/status");

        /**
         * Accepts "&"-joined key=value pairs that end in a key with an optional value: "a=b&c=d"
         * matches, while "a=b=c" and "a=" do not, because a second "=" or an empty value cannot
         * fit the groups.
         */
        public static final String QUERY_STRING_REGEX_PATTERN = "^([^=]+=[^=]+|&)*[^=]+(=[^=]+)?$";
        /**
         * The string is first split on this delimiter, and each part is then split on
         * EQUAL_DELIMITTER, with the key read at KEY_INDEX and the value at VALUE_INDEX.
         */
        public static final String QUERY_PARAM_DELIMITTER = "&";
        public static final int KEY_INDEX = 0;
        /**
         * A part without "=", such as "c", splits into a single element, so no entry exists at
         * this index for it.
         */
        public static final int VALUE_INDEX = 1;
        /**
         * With String.split(EQUAL_DELIMITTER, EQUAL_SPLIT_LIMIT), "a=b=c" yields ["a", "b=c"], so
         * any further '=' stays in the value at VALUE_INDEX.
         */
        public static final String EQUAL_DELIMITTER = "=";
        public static final int EQUAL_SPLIT_LIMIT = 2;

        private URL() {

        }

    }

    /**
     * Field names used in DocuSign request and response JSON bodies.
     */
    public static final class JsonKeys {

        public static final String X_DOCUSIGN_AUTHENTICATION =
                "X-DocuSign-Authentication";
        /**
         * SEND and the status key are separate JSON names, while the envelope status values SENT
         * and CREATED are kept in JsonValues.
         */
        public static final String SEND = "send";
        public static final String ENVELOPE_ID_KEY = "envelopeId";
        public static final String STATUS_KEY = "status";
        public static final String DOCUMENTS_KEY = "documents";
        public static final String DOCUMENT_BASE64 = "documentBase64";
        public static final String DOCUMENT_ID = "documentId";
        public static final String NAME = "name";

        private JsonKeys() {

        }
    }

    /**
     * The first four fields are error field names from error bodies; the rest are status values,
     * an email field name and document defaults.
     */
    public static final class JsonValues {

        public static final String ERROR_CODE = "errorCode";
        public static final String ERROR_MESSAGE = "message";
        public static final String ERROR = "error";
        public static final String ERROR_DESCRIPTION = "error_description";
        public static final String SENT = "sent";
        public static final String CREATED = "created";
        public static final String EMAIL = "email";
        /**
         * The default document ID is the string "1", not a number, matching the string-typed
         * documentId key in JsonKeys.
         */
        public static final String DEFAULT_DOCUMENT_ID = "1";
        public static final String DEFAULT_FILE_EXTENSION = "pdf";

        private JsonValues() {

        }
    }

    /**
     * Repeats the errorCode and message names from JsonValues; unlike the other holders, this
     * class declares no private constructor.
     */
    public static final class HttpError {
        public static final String ERROR_CODE = "errorCode";
        public static final String ERROR_MESSAGE = "message";
    }
}
