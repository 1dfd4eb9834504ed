/*
 * Paints a cell holding a Maestro value as a 2D structure image scaled to the cell, with a text
 * label as the fallback. paintComponent keys each value by a checksum of its Maestro text and
 * records it in a recency queue and a count map capped at 400 entries. It reuses a cached image
 * only when that image matches the current layout size. Otherwise it runs paintComponentPriv on
 * the SWT display thread, which asks PythonUtils for an image, caches it and draws it. setValue
 * must run before painting, because both paint methods read the value it stores, and each renderer
 * the factory creates keeps its own cache.
 */
package com.draralin.knime.type.maestro;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.AbstractPainterDataValueRenderer;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.node.NodeLogger;

public class CanvasMaestroRenderer extends AbstractPainterDataValueRenderer {

    private static final String DESCRIPTION = "Canvas 2D";

    public static final class Factory extends AbstractDataValueRendererFactory {

        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        @Override
        public DataValueRenderer createRenderer(
                final DataColumnSpec colSpec) {
            return new CanvasMaestroRenderer();
        }
    }

    /**
     * Holds the latest value passed to setValue. One renderer paints many cells in turn, so this
     * reflects only the cell being painted now.
     */
    Object _val = null;
    static int IMG_WIDTH = 300;
    static int IMG_HEIGHT = 200;
    /**
     * Computed once when the class loads, as 300 / 200 = 1.5. Reassigning the width or height
     * later does not change it.
     */
    static double IMG_ASPECT_RATIO = (double) IMG_WIDTH / (double) IMG_HEIGHT;

    /**
     * Cap on distinct cached values. Painting a 401st distinct value evicts the least recently
     * painted one.
     */
    final int maxTotalInstances = 400;
    /**
     * Counts distinct checksums in the count map, while allLoadedInRecentOrder holds one entry per
     * checksum, moved to the end each time it is painted.
     */
    int numTotalInstances = 0;
    Vector<Long> allLoadedInRecentOrder = new Vector<Long>();
    HashMap<Long, Integer> numInstancesInAllLoadedInRecentOrder = new HashMap<Long, Integer>();
    /**
     * Maps a checksum to its image, so two values with the same checksum share one entry. A failed
     * generation stores null here, and null never counts as a hit.
     */
    HashMap<Long, BufferedImage> checksumToImage = new HashMap<Long, BufferedImage>();
    /**
     * The image fills 90% of whichever cell dimension limits it, which leaves margins where the
     * corner label may fit.
     */
    static double bufferPercentage = 0.9;
    
    /**
     * Counts successful image generations and sums their milliseconds, feeding the average in the
     * debug log.
     */
    int numberOfSVGPaints = 0;
    long timeToPaintSVGs = 0;
    /**
     * When true, each painted image gets an outline rectangle for checking placement.
     */
    boolean debug = false;
    
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(CanvasMaestroRenderer.class);


    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean accepts(DataColumnSpec spec) {       
        // Offered only while MAEFileUtils.draralin is non-null, and then only for columns
        // compatible with MaestroValue.
        if ((MAEFileUtils.draralin != null)) {
            if (spec.getType().isCompatible(MaestroValue.class)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(IMG_WIDTH, IMG_HEIGHT);
    }

    @Override
    protected void setValue(final Object value) {
        _val = value;
    }

    @Override
    public Component getRendererComponent(Object val) {
        return super.getRendererComponent(val);
    }

    private void renderText(Object _val, Graphics g, Dimension d) {
        renderText(_val, g, d, false, 0, 0);
    }
    
    /**
     * Multi-structure values are labelled "#CTs: n" and single ones by title, with the atom count
     * added only in centered mode and only when positive; any other value uses toString. Centered
     * mode puts the baseline at (height + text height) / 2. Corner mode draws at the bottom left
     * only if the label is narrower than the cell and fits either the side margin bufX or, by
     * height, the bottom margin bufY. For example, with margins 15 and 10 and a text height of 14,
     * the label shows only if it is at most 15 pixels wide.
     */
    private void renderText(Object _val, Graphics g, Dimension d, boolean atBottomLeftCorner, double bufX, double bufY) {
        String newValue = "";
        if (_val instanceof MaestroValue) {
            MaestroValue cell = (MaestroValue) _val;
            MAEFileUtils.computeMaestroValueInfo(cell);
            if (cell.getNumberOfCts() > 1) {
                newValue = "#CTs: " + cell.getNumberOfCts();
            } else {                
                newValue = "Molecule: " + cell.getTitle();
                if (! atBottomLeftCorner) {
                    if (cell.getNumberOfAtoms() > 0) {
                        newValue += " #atoms: " + cell.getNumberOfAtoms();
                    }
                }
            }
        } else {            
            newValue = _val.toString();            
        }
        
        int sW = g.getFontMetrics().stringWidth(newValue);
        int sH = g.getFontMetrics().getAscent() + g.getFontMetrics().getLeading();
        if (atBottomLeftCorner) {
            if ((sW < d.width)) {
                if ((sW <= bufX) || (sH <= bufY)) {
                    g.drawString(newValue, 0, Math.round(d.height - g.getFontMetrics().getDescent()));
                }
            } 
        } else {
            g.drawString(newValue, 0, (int) Math.round((d.height + sH) / 2.0));
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        String maestroString;
        long checkSumVal = 0;
        Long checksum;
        Integer numInstances;
        int nI;
        maestroString = "";
        
        Dimension d = getSize();
        
        if (_val instanceof MaestroValue) {
        	MAEFileUtils.computeMaestroValueInfo((MaestroCell) _val);
        	// Structures of 250 or more atoms skip both image generation and the cache, and show
        	// only the centered label.
        	if (((MaestroCell) _val).getNumberOfAtoms() >= 250) {
        		this.renderText(_val, g, d);
        		return;
        	}
            maestroString = ((MaestroValue) _val)
                    .getMaestroValue();
            // This checksum of the whole Maestro text is the key for the queue, the count map and
            // the image cache.
            checkSumVal = MAEFileUtils.getChecksum(maestroString);
            
            try {
                // maintain cache / history of loaded images in RAM. 
                // Implemented as a FIFO to flush out least recently used images.
                // To do that, we need to maintain a count of instances of every unique image.

                // Get the number of instances of the image we want to set in the cell.
                // If there are no instances, that is a new image, and increment total count by 1.
                // An image painted again has its earlier entry moved to the end, keeping its count.
                // Also, store this image in the list of images by time of loading.

                numInstances = numInstancesInAllLoadedInRecentOrder
                        .get(checkSumVal);
                nI = -1;
                if (numInstances == null) {
                    nI = 0;
                    numTotalInstances++;
                } else {
                    // Removes the earlier occurrence by value, scanning the queue, so the value
                    // appears once, at the end.
                    allLoadedInRecentOrder.remove(Long.valueOf(checkSumVal));
                    nI = numInstances.intValue() - 1;
                }
                // A new value is stored with count 1 and a repainted one keeps its count, so every
                // count stays 1.
                numInstancesInAllLoadedInRecentOrder.put(checkSumVal,
                        new Integer(nI + 1));
                allLoadedInRecentOrder.add(new Long(checkSumVal));
                
                // if number of instances exceeds the maximum, see what to remove in FIFO fashion.
                while (numTotalInstances > maxTotalInstances) {
                    // Each pass drops the least recently painted checksum; that is its only entry,
                    // so it leaves the count map and the image cache with it, and at most 400
                    // images stay cached. Every counted checksum has its entry in the queue, so the
                    // loop ends.
                    checksum = allLoadedInRecentOrder.remove(0);                    
                    numInstances = numInstancesInAllLoadedInRecentOrder
                            .get(checksum);
                    if (numInstances != null) {
                        nI = numInstances.intValue() - 1;
                        if (nI == 0) {
                            numInstancesInAllLoadedInRecentOrder.remove(checksum);
                            numTotalInstances--;
                            checksumToImage.remove(checksum);
                        } else {
                            numInstancesInAllLoadedInRecentOrder.put(checksum,
                                    new Integer(nI));
                        }
                    }
                }
                
                // This is the image width if height is the limit. For a 300x100 cell, 100 * 1.5 *
                // 0.9 = 135 < 270, so the height is 90 and the width 135. For a 300x200 cell, 270
                // is not below 270, so width limits: 270 by 180.
                double maxWidth = (double) d.height * IMG_ASPECT_RATIO * bufferPercentage;
                double actWidth = 0, actHeight = 0, dx1 = 0, dy1 = 0;
                if (maxWidth < (double) d.width * bufferPercentage) {
                    actHeight = Math.round((double) d.height * bufferPercentage);
                    actWidth = Math.round(actHeight * IMG_ASPECT_RATIO);
                } else {
                    actWidth = Math.round((double) d.width * bufferPercentage);
                    actHeight = Math.round(actWidth / IMG_ASPECT_RATIO);
                }

                // Centers the image, rounding half up. For 300x100: (300 - 135) / 2 = 82.5 gives
                // 83, and (100 - 90) / 2 gives 5.
                dx1 = Math.round((d.width - actWidth) / 2);
                dy1 = Math.round((d.height - actHeight) / 2);

                BufferedImage sbi = checksumToImage.get(checkSumVal);
                // A hit needs the exact current pixel size. After a resize the image is generated
                // again and replaces the old entry.
                if ((sbi != null) && (sbi.getWidth() == (int) actWidth) && (sbi.getHeight() == (int) actHeight)) {
                	LOGGER.debug("Getting image from buffer...");
                    g.drawImage(sbi, (int) dx1, (int) dy1,(int) actWidth, (int) actHeight, this);
                    if (debug) {
                        g.drawRect((int) dx1, (int) dy1,(int) actWidth, (int) actHeight);
                    }
                } else {
                	final String maestroStringF = maestroString;
                	final Long checksumF = checkSumVal;
                	final double actWidthf = actWidth;
                	final double actHeightf = actHeight;
                	// syncExec runs the generation on the SWT display thread and blocks this
                	// painting thread until it finishes. The values are copied to final locals so
                	// the anonymous Runnable can capture them.
                	Display.getDefault().syncExec(new Runnable() {
                		@Override
                		public void run() {
                			LOGGER.debug("In Display.synExec() - Thread - " + Thread.currentThread().getName());
                			paintComponentPriv(g, maestroStringF, checksumF, actWidthf, actHeightf);
                		}
                	});
                }
                
                // Drawn after the image so the label sits in the margin around it, using the same
                // offsets.
                renderText(_val, g, d, true,  dx1, dy1);
                
                return;                
            } catch (Exception e) {            	
            	
            	// Any failure in bookkeeping, layout or generation falls back to the centered
            	// label. Queue and count updates made before the failure are kept.
            	this.renderText(_val, g, d);
            	LOGGER.debug("Unable to paint image for "
                        + "\""
                        + ((MaestroValue) _val).getTitle()
                        + "\": "
                        + e.getMessage(), e);
            	return;
            }
        }                
        
        this.renderText(_val, g, d);
    }        
    
    /**
     * Recomputes the centering offsets from the current size exactly as paintComponent does, then
     * requests an image of the target size for the text, typed by the ".mae" extension.
     */
    private void paintComponentPriv(Graphics g, String maeString, Long checksum, double actWidth, double actHeight) {
    	Dimension d = getSize();
    	double dx1 = 0, dy1 = 0;
    	dx1 = Math.round((d.width - actWidth) / 2);
        dy1 = Math.round((d.height - actHeight) / 2);
    	long begTime = System.currentTimeMillis();
    	BufferedImage bufImg = PythonUtils.get2DImage(maeString, ".mae", (int) actWidth, (int) actHeight);
    	// With no image, the centered label is painted. The stored null makes the next paint of
    	// this value try generation again.
    	if (bufImg == null) {
    		this.renderText(_val, g, d);
    		checksumToImage.put(checksum, bufImg);
    		return;
    	}    
    	// Only caching, drawing and logging are guarded here, so an exception from get2DImage
    	// propagates out of this method.
    	try {
    		checksumToImage.put(checksum, bufImg);
    		g.drawImage(bufImg, (int) dx1, (int) dy1, 
    				(int) actWidth, (int) actHeight, this);
    		if (debug) {
    			g.drawRect((int) dx1, (int) dy1, (int) actWidth, (int) actHeight);
    		}
    		    		
    		// The elapsed time covers generation and drawing, and the average divides the running
    		// total by the number of successes.
    		long durTime = System.currentTimeMillis() - begTime;
    		timeToPaintSVGs = timeToPaintSVGs + durTime;
    		numberOfSVGPaints++;
    		LOGGER.debug("Total # -> Image: " + numberOfSVGPaints + " time: " + (durTime / 1000.00) + " average time: " +
    				((double) timeToPaintSVGs / numberOfSVGPaints / 1000.00));			

    	} catch (Exception ex) {    		
    		ex.printStackTrace();           
    	}
    }
}
