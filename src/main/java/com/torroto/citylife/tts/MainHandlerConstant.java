package com.torroto.citylife.tts;

/**
 * UI Handler 消息 标识
 */
public interface MainHandlerConstant {
    /**
     * 默认打印消息
     */
    int PRINT = 0;
    /**
     * 修改合成语音界面-输入内容选中范围
     */
    int UI_CHANGE_INPUT_TEXT_SELECTION = 1;
    /**
     * 修改合成语音界面-合成结果内容选中范围
     */
    int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;
    /**
     * 语音初始化成功
     */
    int INIT_SUCCESS = 2;
}
