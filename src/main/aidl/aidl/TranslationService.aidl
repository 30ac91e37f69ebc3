package aidl;

interface TranslationService {
    boolean hasOverlayPermission();
    boolean isProjectionReady();
    boolean startFullTranslate();
    boolean stopFullTranslate();
    void callback(int code, String message);
}
