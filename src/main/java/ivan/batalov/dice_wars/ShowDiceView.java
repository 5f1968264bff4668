package ivan.batalov.dice_wars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Tile that draws one territory's dice as a vertical column of face images, one image per entry in
 * listOfDice.
 */
public class ShowDiceView extends Tile{

    //position - i (the row number)
    ArrayList<Integer> listOfDice;
    /**
     * Shared by every instance and built only once, from the size of the first view to run
     * setContent; later size changes do not rebuild it.
     */
    public static ArrayList<Bitmap> diceImages; //to be initialized only once
    Paint diePaint = new Paint();
    int maxDice;//max possible number of dices in a territory
    LightingColorFilter diceImageFilter; //this is not final since it can be changed

    public ShowDiceView(Context context, float thickness, int lineColor, int fillColor, int maxDice) {
        super(context, thickness, lineColor, fillColor);
        diePaint.setAntiAlias(true);
        diePaint.setDither(true);
        diePaint.setFilterBitmap(true);
        this.maxDice = maxDice;
        // Multiplying RGB by 0xff and adding nothing leaves colors unchanged. It is not set on
        // diePaint here, only in setDiceImageFilter.
        diceImageFilter = new LightingColorFilter(0xffffff, 0);
    }

    // Calls when view's size has changed
    @Override
    protected void setContent() {
        super.setContent();
        System.out.println("dice view dimensions update: " + width + " x " + height);
        if (diceImages == null){ //if the images haven't been created yet (to avoid creating them every time when the dice are updated
            // Get the size of the bitmap resources
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.score_dice_1, options);

            // Calculate the appropriate size of the dices
            final int resImageWidth = options.outWidth;
            final int resImageHeight = options.outHeight;
            // Downsample ratio: one die fills 80% of the width, or maxDice stacked dice fill 90%
            // of the height, whichever is smaller. Example: a 400x400 resource, a 100x1000 view
            // and 8 dice give min(5, 3.56) = 3.56.
            float sampleSizeFloat = Math.min((float) resImageWidth / (width * 0.8f), (float)resImageHeight  * maxDice/  (height * 0.9f));
            int sampleSize = 1;//initial value of 1
            // Largest power of two not above the ratio; 3.56 gives 2, and any ratio below 2 keeps
            // 1.
            while (sampleSize * 2 <= sampleSizeFloat){
                sampleSize *= 2;
            }//the new sampleSize should always be a power of two so that scaling could be quicker (requires less memory used


            final Bitmap die1;
            final Bitmap die2;
            final Bitmap die3;
            final Bitmap die4;
            final Bitmap die5;
            final Bitmap die6;
            // The same options object is reused, so bounds-only decoding must be switched off
            // before the real decodes.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            die1 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.score_dice_1,options);
            die2 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.score_dice_2,options);
            die3 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.score_dice_3,options);
            die4 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.score_dice_4,options);
            die5 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.score_dice_5,options);
            die6 = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.score_dice_6,options);

            // Every face is sized from die1, so all six resources are expected to share its
            // dimensions.
            int downSampledImageWidth = die1.getWidth();
            int downSampledImageHeight = die1.getHeight();
            //find the required width and height of the new bitmaps
            float sizeCoeff = Math.min(width/(float)downSampledImageWidth * 0.8f, (float) height / maxDice / downSampledImageHeight * 0.9f);//make it smaller so that dice can not be scaled very big to lose detail

            // Face n is stored at index n-1.
            diceImages = new ArrayList<>();
            diceImages.add(MyDiceUtilities.bitmapResizer(die1,(int) (downSampledImageWidth * sizeCoeff), (int) (downSampledImageHeight * sizeCoeff)));
            diceImages.add(MyDiceUtilities.bitmapResizer(die2,(int) (downSampledImageWidth * sizeCoeff), (int) (downSampledImageHeight * sizeCoeff)));
            diceImages.add(MyDiceUtilities.bitmapResizer(die3,(int) (downSampledImageWidth * sizeCoeff), (int) (downSampledImageHeight * sizeCoeff)));
            diceImages.add(MyDiceUtilities.bitmapResizer(die4,(int) (downSampledImageWidth * sizeCoeff), (int) (downSampledImageHeight * sizeCoeff)));
            diceImages.add(MyDiceUtilities.bitmapResizer(die5,(int) (downSampledImageWidth * sizeCoeff), (int) (downSampledImageHeight * sizeCoeff)));
            diceImages.add(MyDiceUtilities.bitmapResizer(die6,(int) (downSampledImageWidth * sizeCoeff), (int) (downSampledImageHeight * sizeCoeff)));
        }

    }


    @Override
    public void onDraw(Canvas canvas){

        super.onDraw(canvas);
        //if any of the dimensions is non-positive then we shouldn't draw
        if (height <= 0 || width <= 0 || listOfDice == null) return;

        // Needs diceImages to be built already by setContent.
        int dieWidth = diceImages.get(0).getWidth();
        int dieHeight = diceImages.get(0).getHeight();
        for (int i = 0; i < listOfDice.size(); i++){
            // Each value must be 1 to 6, or the index falls outside diceImages. The top margin
            // equals the side margin, and each die sits dieHeight/0.9 below the previous one: a 90
            // px die steps 100 px.
            Bitmap bitmapToBeDrawn = diceImages.get(listOfDice.get(i) - 1);
            //                               X                                  Y
            canvas.drawBitmap(bitmapToBeDrawn, (width - dieWidth)/2, (int) ((width - dieWidth)/2 + dieHeight/0.9 * i), diePaint);
        }
    }

    public ArrayList<Integer> getListOfDice() {
        return listOfDice;
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear on the next draw. Nothing here
     * requests a redraw.
     */
    public void setListOfDice(ArrayList<Integer> listOfDice) {
        this.listOfDice = listOfDice;
    }

    public LightingColorFilter getDiceImageFilter() {
        return diceImageFilter;
    }

    public void setDiceImageFilter(LightingColorFilter diceImageFilter) {
        this.diceImageFilter = diceImageFilter;
        diePaint.setColorFilter(diceImageFilter);
    }

    @Override
    public void clearMemory() {
        // This also empties the caller's list, since the same reference is held. Because
        // listOfDice becomes null, onDraw returns before it can use the nulled diePaint. The
        // shared diceImages are kept.
        super.clearMemory();
        if (listOfDice != null) {
            listOfDice.clear();
        }
        listOfDice = null;
        diceImageFilter = null;
        diePaint = null;
    }
}
