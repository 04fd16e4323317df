/*
 * Integer codes for speech states (ready, speaking, recognizing, finished, stopped), wake-up
 * results, waiting, and a message-type code, shared by implementers.
 */
package com.torroto.citylife.speech.recognization;

public interface IStatus {

    int STATUS_NONE =2;
    int STATUS_READY = 3;
    int STATUS_SPEAKING =4;
    int STATUS_RECOGNITION =5;
    int STATUS_FINISHED =6;
    int STATUS_STOPPED =10;
    
    int STATUS_WAKEUP_SUCCESS =7001;
    int STATUS_WAKEUP_EXIT=7003;
    
    int STATUS_WAITING_READY = 8001;

    int WHAT_MESSAGE_STATUS = 9001;

}
