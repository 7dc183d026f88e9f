// Plain stand-in for React Native (the engine and JS runtime are not rebuilt): react-native-share's
// interface through which the application names its FileProvider authority.
package cl.json;

public interface ShareApplication {
    String getFileProviderAuthority();
}
