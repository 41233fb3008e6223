package app.ui;

/**
 * Scene event callbacks; onAction and onSelected pair an int id with text.
 */
public interface SceneCallback {
  void onProgress(float value);
  void onAction(int id, String buttonId);
  void onText(String text);
  void onSelected(int id, String label);
}
