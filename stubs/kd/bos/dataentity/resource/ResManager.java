// Stand-in of the host platform's resource manager: returns the text it is given.
package kd.bos.dataentity.resource;

public class ResManager {
  public static String loadKDString(String text, String key, String project, Object... args) {
    // Key and project are ignored here, whereas the platform looks up the translated text by key.
    return args.length == 0 ? text : String.format(text, args);
  }
}
