/*
 * Releases an object by its runtime type: the first matching branch wins, so anything that is
 * AutoCloseable is closed that way even if it is also one of the later types. Executors are shut
 * down and awaited, Android TypedArray is recycled, MediaMetadataRetriever and MediaDrm are
 * released, and any other object is rejected.
 */
package app.ui;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Closes or releases a resource of any of the supported kinds; anything else
 * is rejected with an IllegalArgumentException.
 */
public final class CloseHelper
{

    public static
    void close( Object o )
        throws Exception
    {

        if( o instanceof AutoCloseable ){

            ( (AutoCloseable) o ).close();

        } else if( o instanceof ExecutorService ){

            shutdownAndAwait( (ExecutorService) o );

        } else if( o instanceof TypedArray ){

            ( (TypedArray) o ).recycle();

        } else if( o instanceof MediaMetadataRetriever ){

            ( (MediaMetadataRetriever) o ).release();

        } else if( o instanceof MediaDrm ){

            ( (MediaDrm) o ).release();

        } else {

            throwUnsupported( o );
        }

    }




    public static
    void shutdownAndAwait( ExecutorService executorService )
    {

        // The common pool is not terminated by shutdown, so waiting for it below would never end.
        if( executorService == ForkJoinPool.commonPool() ) {

            return;
        }

        boolean terminated = executorService.isTerminated();

        if( !terminated ){

            executorService.shutdown();

            boolean interrupted = false;
            // Waits in one-day slices until the executor terminates.
            while ( !terminated ){

                try {

                    terminated = executorService.awaitTermination( 1L, TimeUnit.DAYS );

                } catch( InterruptedException ignored ){

                    // The first interrupt escalates to shutdownNow, and later interrupts are
                    // absorbed so the wait still completes.
                    if( !interrupted ){

                        executorService.shutdownNow();

                        interrupted = true;
                    }

                }

            }

            // Restores the interrupt flag that the catch cleared, so callers still see the
            // interrupt.
            if( interrupted ) {

                Thread.currentThread().interrupt();
            }

        }

    }


    public static
    void throwUnsupported( Object o )
    {

        // Thrown with no message for any type close doesn't handle.
        throw new IllegalArgumentException();
    }



}
