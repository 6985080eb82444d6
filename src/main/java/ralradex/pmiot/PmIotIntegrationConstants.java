/*
 * Holds the fixed values the integration shares: authentication and API base addresses with their
 * endpoint paths, polling intervals in seconds, key-vault paths under which token data and the URI
 * are kept, and enums that classify events. The two string-backed enums map labels to constants
 * and fall back to other, so an unknown label from scanning data never makes a lookup fail.
 */
package ralradex.pmiot;

public class PmIotIntegrationConstants {
    /**
     * Declared as a boxed Long rather than a primitive.
     */
    public static final Long PMIOT_API_VERSION = 1L;

    //IoT integration base naming
    public static final String PMIOT_PRODUCT_NAME = "Dentaco IoT";
    public static final String PMIOT_PRODUCT_NAME_SHORT = "IoT";

    //IoT authentication endpoints
    public static final String PMIOT_AUTH_BASE_URI = "https://auth.service.example";
    public static final String PMIOT_AUTH_ENDPOINT = "/realms/insights/protocol/openid-connect";
    public static final String PMIOT_AUTH_DEVICE_AUTHORIZATION_ENDPOINT = "/auth/device";
    public static final String PMIOT_AUTH_TOKEN_ENDPOINT = "/token";

    //IoT base uri
    public static final String PMIOT_BASE_URI = "https://api.service.example";

    //IoT event endpoints
    public static final String PMIOT_EMERALD_SCAN_EVENT_ENDPOINT = "/iotapi-service/event/emeraldScan";
    public static final String PMIOT_EMERALD_CASE_SENT_TO_LAB_EVENT_ENDPOINT = "/iotapi-service/event/emeraldCaseSentToLabInfo";
    public static final String PMIOT_EMERALD_CASE_CREATED_EVENT_ENDPOINT = "/iotapi-service/event/emeraldCaseCreated";
    public static final String PMIOT_EMERALD_SCAN_SESSION_STARTED_EVENT_ENDPOINT = "/iotapi-service/event/emeraldScanSessionStarted";
    public static final String PMIOT_EMERALD_SCAN_SESSION_ENDED_EVENT_ENDPOINT = "/iotapi-service/event/emeraldScanSessionEnded";
    public static final String PMIOT_ROMEXIS_PATIENT_OPENED_EVENT_ENDPOINT = "/iotapi-service/event/romexisPatientOpened";

    //IoT location endpoints
    public static final String PMIOT_LOCATION_ENDPOINT = "/iotapi-service/location/mapping";

    //Refresh and buffer times for various IoT services in seconds
    public static final int PMIOT_TOKEN_CHECK_RATE = 120;
    /**
     * PmIotEventSubmissionService uses this as the period of its scheduled task, in seconds, so
     * buffered events are tried once a minute.
     */
    public static final int PMIOT_EVENT_SUBMISSION_BUFFER_REFRESH_RATE = 60;
    public static final int PMIOT_LOCATION_INFO_CHECK_RATE = 5;

    //Keyvault information
    public static final String KEYVAULT_ACCESS_TOKEN_PATH = "/lib/planmecaiot/token/accesstoken";
    public static final String KEYVAULT_REFRESH_TOKEN_PATH = "/lib/planmecaiot/token/refreshtoken";
    public static final String KEYVAULT_TOKEN_CREATED_PATH = "/lib/planmecaiot/token/created";
    public static final String KEYVAULT_TOKEN_EXPIRATION_PATH = "/lib/planmecaiot/token/expiration";
    public static final String KEYVAULT_IOT_URI_PATH = "/lib/planmecaiot/token/uri";

    /**
     *
     * enums for event classifications
     */
    public enum EventSourceType {
        /**
         * Constant names are lowercase, so name() and toString() give the same lowercase strings
         * as written here.
         */
        romexisclient,
        romexisserver,
        device,
        cloud
    }
    /**
     * Lowercase for the same reason as EventSourceType: the constant name is already the string
     * form.
     */
    public enum DeviceClass {
        pc,
        dentalunit,
        xray,
        xrayintraoral,
        dentalmill,
        printer3d,
        camera,
        intraoralscanner,
        other
    }

    /**
     * Each constant keeps a label that can differ from its name: denturepartial carries
     * "denture/partial", so valueOf would reject that label while valueOfLabel accepts it.
     */
    public enum ScanIndication {
        ortho("ortho"),
        restorative("restorative"),
        implant("implant"),
        removable("removable"),
        denturepartial("denture/partial"),
        noindication("noindication"),
        other("other");

        private String value;

        ScanIndication(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Walks values() and compares labels exactly and case-sensitively; "Ortho", an empty
         * string or null all return other, since equals(null) is false.
         */
        public static ScanIndication valueOfLabel(String label) {
            for (ScanIndication element : values()) {
                if (element.value.equals(label)) {
                    return element;
                }
            }
            return other;
        }
    }
    /**
     * Same pattern as ScanIndication: nonrestorative carries the hyphenated label
     * "non-restorative".
     */
    public enum ScanPreset {
        restorative("restorative"),
        doublebuccal("doublebuccal"),
        upperpreop("upperpreop"),
        lowerpreop("lowerpreop"),
        upperscanbody("upperscanbody"),
        lowerscanbody("lowerscanbody"),
        nonrestorative("non-restorative"),
        openbite("openbite"),
        other("other");

        private String value;

        ScanPreset(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * "non-restorative" returns nonrestorative, while "nonrestorative" without the hyphen
         * matches no label and returns other.
         */
        public static ScanPreset valueOfLabel(String label) {
            for (ScanPreset element : values()) {
                if (element.value.equals(label)) {
                    return element;
                }
            }
            return other;
        }
    }
}
