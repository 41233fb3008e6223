package app.ui;

/**
 * Login and loading callbacks: progress, an error (status code and message), status text, and the
 * news (its id and text).
 */
public interface SceneCallback {
  void onProgress(float value);
  void onError(int code, String message);
  void onText(String text);
  void onNews(int id, String text);
}
