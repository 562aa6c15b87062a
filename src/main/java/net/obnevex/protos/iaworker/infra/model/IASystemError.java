/*
 * French user-facing texts for failures, read through getMessage.
 */
package net.obnevex.protos.iaworker.infra.model;

public enum IASystemError {
    DISPO_ERROR("Protos AI Assistant n'est pas disponible pour le moment. Veuillez réessayer plus tard."),
    ERROR_MSG("Une erreur est survenue lors du traitement de votre demande. "),
    /**
     * Starts mid-sentence, and the tests expect it appended after "Method <name> n'existe pas ".
     */
    EXECUTION_ERROR("ou ne fait pas partie des méthodes autorisées.");

    private final String message;

    IASystemError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
