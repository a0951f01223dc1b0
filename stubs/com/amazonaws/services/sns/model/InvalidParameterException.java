// Stand-in for the AWS SDK's InvalidParameterException, because Amazon SNS can't be had here.
// Unchecked, as the app rethrows it without declaring it.
package com.amazonaws.services.sns.model;

public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String errorMessage;

    public InvalidParameterException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
