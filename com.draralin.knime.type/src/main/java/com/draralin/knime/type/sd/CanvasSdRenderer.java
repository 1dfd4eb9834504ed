/*
 * Paints a cell holding SDF text as a 2D structure image scaled to the cell, with a text label as
 * the fallback. paintComponent uses the full SDF string as the key of a recency queue and count
 * map capped at 400 entries. It reuses a cached image only when that image matches the current
 * layout size, and otherwise runs paintComponentPriv on the SWT display thread. That method asks
 * PythonUtils for an image, caches it and draws it. setValue must run before painting, because
 * both paint methods read the value it stores.
 */
package com.draralin.knime.type.sd;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.NodeUtils;
import com.draralin.knime.util.PythonUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;
import org.knime.chem.types.SdfValue;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.AbstractPainterDataValueRenderer;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.node.NodeLogger;

public class CanvasSdRenderer extends AbstractPainterDataValueRenderer {

    private static final String DESCRIPTION = "Canvas 2D";

    public static final class Factory extends AbstractDataValueRendererFactory {

        @Override
        public String getDescription() {
            return DESCRIPTION;
        }

        @Override
        public DataValueRenderer createRenderer(
                final DataColumnSpec colSpec) {
            return new CanvasSdRenderer();
        }
    }

    /**
     * Holds the latest value passed to setValue. The renderer is shared across cells, so this
     * reflects only the cell being painted now.
     */
    Object _val = null;
    static int IMG_WIDTH = 300;
    static int IMG_HEIGHT = 200;
    /**
     * Fixed at 300 / 200 = 1.5 when the class loads. Later changes to the width or height do not
     * update it.
     */
    static double IMG_ASPECT_RATIO = (double) IMG_WIDTH / (double) IMG_HEIGHT;

    /**
     * Cap on distinct cached SDF strings. The 401st distinct string evicts the least recently
     * painted one.
     */
    final int maxTotalInstances = 400;
    /**
     * Counts distinct SDF strings in the count map, while allLoadedInRecentOrder holds one entry
     * per string, moved to the end each time it is painted.
     */
    int numTotalInstances = 0;
    Vector<String> allLoadedInRecentOrder = new Vector<String>();
    HashMap<String, Integer> numInstancesInAllLoadedInRecentOrder = new HashMap<String, Integer>();
    /**
     * Keyed by the complete SDF text, so the cache holds each string as well as its image. A
     * failed generation stores null here, which never counts as a hit.
     */
    HashMap<String, BufferedImage> sdToImage = new HashMap<String, BufferedImage>();
    
    /**
     * The image takes 90% of the limiting cell dimension.
     */
    static double bufferPercentage = 0.9;
    /**
     * The first two fields count successful generations and sum their milliseconds for the debug
     * log.
     */
    int numberOfSVGPaints = 0;
    long timeToPaintSVGs = 0;
    int numberOfSVGs = 0;
    long timeToRenderSVGs = 0;
    
    /**
     * When true, an outline is drawn around each painted image.
     */
    boolean debug = false;
    
    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(CanvasSdRenderer.class);

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean accepts(DataColumnSpec spec) {       
        // Offered only while MAEFileUtils.draralin is non-null, and then only for columns
        // compatible with SdfValue.
        if ((MAEFileUtils.draralin != null)) {
            if (spec.getType().isCompatible(SdfValue.class)) {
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
     * The label is "# Molecules: n" when the value holds several molecules, and otherwise the
     * title taken from the SDF text; any other value uses toString. Centered mode sets the
     * baseline at (height + text height) / 2. Corner mode draws at the bottom left only if the
     * label is narrower than the cell and fits either the side margin bufX or, by height, the
     * bottom margin bufY.
     */
    private void renderText(Object _val, Graphics g, Dimension d, boolean atBottomLeftCorner, double bufX, double bufY) {
        String newValue = "";
        if (_val instanceof SdfValue) {
            String sdfVal = ((SdfValue) _val).getSdfValue();
            String sdfTitle = MAEFileUtils.getKeyStringWithType(NodeUtils.TypeEnum.SD, sdfVal);
            int numMols = MAEFileUtils.getNumberOfInside(NodeUtils.TypeEnum.SD, (DataCell) _val);
            if (numMols > 1) {
                newValue = "# Molecules: " + numMols;
            } else {
                newValue = "Molecule: " + sdfTitle;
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
        String sdfString;
        Integer numInstances;
        String sdStr;        
        int nI;
        sdfString = "";
        
        Dimension d = getSize();
        
        if (_val instanceof SdfValue) {
        	// Unlike the Maestro renderer, there is no size limit here, so every SDF value goes
        	// through the cache and image path.
        	sdfString = ((SdfValue) _val).getSdfValue();
            try {
                // maintain cache / history of loaded images in RAM. 
                // Implemented as a FIFO to flush out least recently used images.
                // To do that, we need to maintain a count of instances of every unique image.

                // Get the number of instances of the image we want to set in the cell.
                // If there are no instances, that is a new image, and increment total count by 1.
                // An image painted again has its earlier entry moved to the end, keeping its count.
                // Also, store this image in the list of images by time of loading.

                numInstances = numInstancesInAllLoadedInRecentOrder
                        .get(sdfString);
                nI = -1;
                if (numInstances == null) {
                    nI = 0;
                    // A new string is stored with count 1 and a repainted one keeps its count, so
                    // counts stay at 1.
                    numTotalInstances++;
                } else {
                    nI = numInstances.intValue() - 1;
                    // Removal compares strings with equals while scanning the queue, so for long
                    // SDF texts each repaint costs a full string comparison per queued entry.
                    allLoadedInRecentOrder.remove(sdfString);
                }
                numInstancesInAllLoadedInRecentOrder.put(sdfString,
                        new Integer(nI + 1));
                allLoadedInRecentOrder.add(sdfString);
                
                // if number of instances exceeds the maximum, see what to remove in FIFO fashion.
                while (numTotalInstances > maxTotalInstances) {
                    // Drops the least recently painted string; that is its only entry, so it
                    // leaves the count map and the image cache with it, at most 400 images stay
                    // cached, and the loop ends.
                    sdStr = allLoadedInRecentOrder.remove(0);                    
                    numInstances = numInstancesInAllLoadedInRecentOrder
                            .get(sdStr);
                    if (numInstances != null) {
                        nI = numInstances.intValue() - 1;
                        if (nI == 0) {
                            numInstancesInAllLoadedInRecentOrder.remove(sdStr);
                            numTotalInstances--;
                            sdToImage.remove(sdStr);                            
                        } else {
                            numInstancesInAllLoadedInRecentOrder.put(sdStr,
                                    new Integer(nI));
                        }
                    }
                }
                
                // For a 300x100 cell, 100 * 1.5 * 0.9 = 135 < 270, so height limits: 90 high by
                // 135 wide. For a 300x200 cell, 270 is not below 270, so width limits: 270 by 180.
                double maxWidth = (double) d.height * IMG_ASPECT_RATIO * bufferPercentage;
                double actWidth = 0, actHeight = 0, dx1 = 0, dy1 = 0;
                if (maxWidth < (double) d.width * bufferPercentage) {
                    actHeight = Math.round((double) d.height * bufferPercentage);
                    actWidth = Math.round(actHeight * IMG_ASPECT_RATIO);
                } else {
                    actWidth = Math.round((double) d.width * bufferPercentage);
                    actHeight = Math.round(actWidth / IMG_ASPECT_RATIO);
                }

                // Centers the image, rounding half up. A 135-wide image in a 300-wide cell gives
                // 82.5, which becomes 83.
                dx1 = Math.round((d.width - actWidth) / 2);
                dy1 = Math.round((d.height - actHeight) / 2);

                BufferedImage sbi = sdToImage.get(sdfString);
                // The cached image is used only at the exact current pixel size. A resized cell
                // regenerates it and overwrites the entry.
                if ((sbi != null) && (sbi.getWidth() == (int) actWidth) && (sbi.getHeight() == (int) actHeight)) {
                    g.drawImage(sbi, (int) dx1, (int) dy1,(int) actWidth, (int) actHeight, this);
                    if (debug) {
                        g.drawRect((int) dx1, (int) dy1,(int) actWidth, (int) actHeight);
                    }
                } else {                	
                	final String sdfStringf = sdfString;
                	final double actWidthf = actWidth;
                	final double actHeightf = actHeight;
                	// The generation runs on the SWT display thread while this painting thread
                	// waits for it. The values are copied into finals so the Runnable can capture
                	// them.
                	Display.getDefault().syncExec(new Runnable() {
                		@Override
                		public void run() {
                			LOGGER.debug("In Display.synExec - Thread - " + Thread.currentThread().getName());
                			paintComponentPriv(g, sdfStringf, actWidthf, actHeightf);
                		}
                	});                	
                }
                // The label goes into the bottom-left margin after the image, when it fits there.
                renderText(_val, g, d, true,  dx1, dy1);
                return;                
            } catch (Exception e) {            	
            	// Any exception falls back to the centered label and logs the SDF text at debug
            	// level. Queue and count updates already made are kept.
            	this.renderText(_val, g, d);
            	LOGGER.debug("Unable to paint pd "
                        + "\""
                        + sdfString
                        + "\": "
                        + e.getMessage(), e);
            	return;
            }
        }
        this.renderText(_val, g, d);
    }
    
    /**
     * Recomputes the offsets from the current size in the same way paintComponent does, then
     * requests an image of the target size for the text, typed by the ".sdf" extension.
     */
    void paintComponentPriv(Graphics g, String sdfString, double actWidth, double actHeight) {
    	Dimension d = getSize();
    	double dx1 = 0, dy1 = 0;
    	dx1 = Math.round((d.width - actWidth) / 2);
        dy1 = Math.round((d.height - actHeight) / 2);

    	long begTime = System.currentTimeMillis();
    	BufferedImage bufImg = PythonUtils.get2DImage(sdfString, ".sdf", (int) actWidth, (int) actHeight);
    	if (bufImg == null) {
    		// With no image, the centered label is shown. The null entry stored next makes the
    		// next paint of this string try again.
    		this.renderText(_val, g, d);
    		sdToImage.put(sdfString, bufImg);
    		return;
    	}    
    	// Only caching, drawing and logging are guarded, so an exception from get2DImage
    	// propagates out of this method.
    	try {
    		sdToImage.put(sdfString, bufImg);
    		g.drawImage(bufImg, (int) dx1, (int) dy1, 
    				(int) actWidth, (int) actHeight, this);
    		if (debug) {
    			g.drawRect((int) dx1, (int) dy1, (int) actWidth, (int) actHeight);
    		}
    		    		
    		// Timing spans both generation and drawing, and the logged average is the running
    		// total divided by the success count.
    		long durTime = System.currentTimeMillis() - begTime;
    		timeToPaintSVGs = timeToPaintSVGs + durTime;
    		numberOfSVGPaints++;
    		LOGGER.debug("Total # -> Image: " + numberOfSVGPaints + " time: " + (durTime / 1000.00) + 
    				" average time: " + ((double) timeToPaintSVGs / numberOfSVGPaints / 1000.00));			

    	} catch (Exception ex) {    		
    		ex.printStackTrace();        
    	}
    }    
}
