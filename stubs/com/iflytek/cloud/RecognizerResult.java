// Stand-in for the speech cloud service's SDK (com.iflytek.cloud), which no registry serves here:
// one dictation result as the service sends it (JSON).
package com.iflytek.cloud;

public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
