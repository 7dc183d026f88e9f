/*
 * Plays an animated GIF inside an ImageView. SetInputStream stores the source, and StartPlaying
 * sets the playing flag under playLock and calls playStream. playStream reads the whole stream
 * into a new GifDecoder and starts a worker thread. The worker stores each frame in currentFrame,
 * posts r to handler so the bitmap is set on the handler's thread, and sleeps for the frame delay.
 * StopPlaying clears the flag, interrupts the worker and waits for it to end.
 */
package tw.com.galmevel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

public class GifDecoderView extends ImageView {
    public GifDecoder decoder;
    public Bitmap currentFrame;
	
	public ReentrantLock     playLock = new ReentrantLock();
	public Thread            playThread = null;
	public InputStream       inputStream = null;
	public boolean           playing = false; // be careful to access this variable, using playLock

	public GifDecoderView(Context context)
	{
		super(context);
	}
	
	public boolean IsPlaying()
	{
		return this.playing;
	}
	
	public void SetInputStream(final InputStream stream) {
		this.inputStream = stream;
	}
	
    /**
     * Bound to the looper of the thread that constructs the view; r shows a frame only if one is
     * present, it is not recycled, and playing is set.
     */
    public final Handler handler = new Handler();
    public final Runnable r = new Runnable()
    {
        public void run() 
        {
        	if ((getCurrentFrame(GifDecoderView.this) != null) && 
        			!getCurrentFrame(GifDecoderView.this).isRecycled()) {
        		if (readPlaying(GifDecoderView.this)) {
	            	setImageBitmap(getCurrentFrame(GifDecoderView.this));
	            	setScaleType(ScaleType.FIT_XY);
	                postInvalidate();
                }
        	}
        }
    };

	public void StartPlaying() {
		if (this.inputStream == null)
			return; // nothing to play
		
		playLock.lock();
		// Holding playLock makes the check and the set a single step, so of two concurrent
		// StartPlaying calls only one gets past this check.
		if (this.playing) {
			playLock.unlock();
			return; // keeps playing
		}
		
		this.playing = true;
		playLock.unlock();


		final InputStream stream = this.inputStream;
		playStream(stream);
	}

	public void StopPlaying() {
		if (this.inputStream == null)
			return; // nothing to play
		
		playLock.lock();
		if (!this.playing) {
			playLock.unlock();
			return; // stopped
		}
		
		// playing is cleared before the interrupt so that, once the interrupt breaks the frame
		// loop, the outer loop's condition also fails and the worker ends; join then waits until
		// the worker has cleared the frame and released the decoder's frames.
		this.playing = false;
		playLock.unlock();
		
		try {
			this.playThread.interrupt();

			this.playThread.join();

			if (currentFrame != null) {
				currentFrame = null;
			}
		} catch (Exception e) {
			e.printStackTrace();						
		}
	}

	public static void setPlaying(GifDecoderView view, boolean playing) {
		view.playing = playing;
	}

	public static boolean readPlaying(GifDecoderView view) {
		return view.playing;
	}

	public static void setCurrentFrame(GifDecoderView view, Bitmap b) {
		view.currentFrame = b;
	}

	public static Bitmap getCurrentFrame(GifDecoderView view) {
		return view.currentFrame;
	}

	public static GifDecoder getDecoder(GifDecoderView view) {
		return view.decoder;
	}

	public final void playStream(InputStream stream) {

        decoder = new GifDecoder();

        decoder.read(stream);

        playing = true;

        playThread = new Thread(new Runnable(){

            public void run()
            {
                final int n = getDecoder(GifDecoderView.this).getFrameCount();
                final int loopCount = getDecoder(GifDecoderView.this).getLoopCount();
                int repetitionCounter = 0;
                // With loopCount 2 the counter reaches 1, 2 and 3 after successive passes, and the
                // loop stops once it exceeds 2, giving three passes; with loopCount 0 the counter
                // stays at 0 and only a cleared playing flag stops it.
                do {
                    if (n == 0) {
                    	setPlaying(GifDecoderView.this, false);
                    	break;
                    } else {
                        for (int i = 0; i < n; i++)
                        {
                        	setCurrentFrame(GifDecoderView.this, getDecoder(GifDecoderView.this).getFrame(i));  // a new object per frame
                            int t = getDecoder(GifDecoderView.this).getDelay(i);

                            handler.post(r);   // request a render on UI thread

                            try {
                            	// A delay of zero or less stops playback once the current frame
                            	// has been posted.
                            	if (t > 0) {
                            		Thread.sleep(t); // might throw interrupt
                            	} else {
                                	setPlaying(GifDecoderView.this, false);
                            		break; // play finish
                            	}
                            } catch (InterruptedException e) {
                            	break; // stop playing the gif
                            } catch (IllegalArgumentException e) {
                            	// do nothing
                            }
                        }
                    }
                    // a loop count of 0 means repeat forever
                    if (loopCount != 0) {
                    	repetitionCounter++;
                    }
                } while (readPlaying(GifDecoderView.this) &&
                		(repetitionCounter <= loopCount));

                // currentFrame is cleared before releaseFrames so an r that is still pending finds
                // no frame and skips drawing.
                setCurrentFrame(GifDecoderView.this, null);
                getDecoder(GifDecoderView.this).releaseFrames();
                setPlaying(GifDecoderView.this, false);
            }
        });

		playThread.start();
	}


}
