// Stand-in for the speech cloud service's SDK (com.iflytek.cloud), which no registry serves here.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
