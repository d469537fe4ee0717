package zenletia.posterior;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks a text through TextToSpeech. The engine starts asynchronously, so a text asked for
 * before it is ready is spoken once it reports success.
 */
class Speaker implements TextToSpeech.OnInitListener {

    private TextToSpeech textToSpeech;
    private boolean ready = false;
    private String pendingText;

    Speaker(Context context) {
        textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public synchronized void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready && pendingText != null) {
            speak(pendingText);
        }
    }

    synchronized void speak(String text) {
        if (ready) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        } else {
            pendingText = text;
        }
    }
}
