/*
 * Paints KNIME SMILES cells as 2D structure images scaled into the cell. It falls back to drawing
 * the raw SMILES text when the value is not a SmilesValue, is longer than 2048 characters, has no
 * image, or painting throws. paintComponent fits a 3:2 box into 90% of the cell and looks the
 * SMILES up in a per-renderer image cache. On a miss or a size mismatch it runs paintComponentPriv
 * on the SWT display thread, which fetches the image from PythonUtils.get2DImage and caches it. A
 * recency vector and a count map keep the number of distinct cached SMILES at 400 or fewer.
 */
package com.draralin.knime.type.smiles;

import com.draralin.knime.util.MAEFileUtils;
import com.draralin.knime.util.PythonUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;
import org.knime.chem.types.SmilesValue;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.renderer.AbstractDataValueRendererFactory;
import org.knime.core.data.renderer.AbstractPainterDataValueRenderer;
import org.knime.core.data.renderer.DataValueRenderer;
import org.knime.core.node.NodeLogger;

public class CanvasSmilesRenderer extends AbstractPainterDataValueRenderer
	{
    
	/**
	 * Each createRenderer call returns a new renderer, so caches and paint statistics are never
	 * shared between renderers.
	 */
	public static final class Factory extends AbstractDataValueRendererFactory	
        {
		@Override
		public String getDescription()
		    {
		    return DESCRIPTION;
		    }

	
		@Override
		public DataValueRenderer createRenderer(DataColumnSpec colSpec)
		    {
			return new CanvasSmilesRenderer();
		    }
		}
	
	private static final String DESCRIPTION = "Canvas 2D";

    public String getDescription()
	{
	return DESCRIPTION;
	}

    public boolean accepts(DataColumnSpec spec)
	{
	// The renderer is offered only while MAEFileUtils.draralin is set.
	if ((MAEFileUtils.draralin != null) && spec.getType().isCompatible(SmilesValue.class))
	    {
	    return true;
	    }
	return false;
	}

    /**
     * Holds the cell value last passed to setValue; paintComponent reads it on the next paint.
     */
    Object _val = null;
    
    final int MAX_SMILES_LENGTH = 2048;
    /**
     * The aspect ratio is computed once when the class loads, so later changes to these non-final
     * fields do not change it.
     */
    static int IMG_WIDTH = 300;
    static int IMG_HEIGHT = 200;
	static double IMG_ASPECT_RATIO = ((double)IMG_WIDTH)/((double)IMG_HEIGHT);
    
    final int maxTotalInstances = 400;
    int numTotalInstances = 0;
    /**
     * The vector orders SMILES from least to most recently painted, and the map holds each one's
     * occurrence count in it; both must change together.
     */
    Vector<String> allLoadedInRecentOrder = new Vector<String>();
	HashMap<String,Integer> numInstancesInAllLoadedInRecentOrder = new HashMap<String, Integer>();
    /**
     * Images are stored at the exact pixel size they were drawn at; a resized cell misses and
     * redraws.
     */
    HashMap<String,BufferedImage> smilesToImage = new HashMap<String, BufferedImage>();
	/**
	 * Fraction of the cell the image may fill, leaving a margin for the corner text.
	 */
	static double bufferPercentage = 0.9;
    public Dimension getPreferredSize()
	{
	return new Dimension(IMG_WIDTH,IMG_HEIGHT);
	}

    @Override
    protected void setValue(Object value)
	{
	_val = value;
	}

    public CanvasSmilesRenderer()
	{
	super();
	}

    public Component getRendererComponent(Object val)
	{
	return super.getRendererComponent(val);
	}

    /**
     * Draws the text left-aligned and vertically centred, used when no image is drawn.
     */
    private void renderText(Object _val, Graphics g, Dimension d)
    {
    	renderText(_val, g, d, false, 0, 0);
    }
    
	/**
	 * With atBottomLeftCorner set, the text goes at the bottom-left and only when it fits beside
	 * or above the centred image. bufX and bufY are that image's left and top margins.
	 */
	private void renderText(Object _val, Graphics g, Dimension d, boolean atBottomLeftCorner, double bufX, double bufY)
	{
		String newValue = "";
		if(_val instanceof SmilesValue)
			newValue = ((SmilesValue)_val).getSmilesValue();
		else
			newValue = _val.toString();
        int sW = g.getFontMetrics().stringWidth(newValue);
        int sH = g.getFontMetrics().getAscent() + g.getFontMetrics().getLeading();
        if(atBottomLeftCorner)
        {
        	// With a 400x200 cell the margins are 65 and 10, so a 50-pixel-wide SMILES fits beside
        	// the image and is drawn.
        	if(sW<d.width && (sW <= bufX || sH<=bufY))
        	{
        		g.drawString(newValue, 0, Math.round(d.height - g.getFontMetrics().getDescent()));
        	}
        }
        else
        	g.drawString(newValue,
        		0,
        		(int)Math.round((d.height+sH)/2.0));
	}
    
    protected void paintComponent(Graphics g)
	{
	String smilesString = "";
	Dimension d = getSize();
	
	if (_val instanceof SmilesValue)
	    smilesString = ((SmilesValue) _val).getSmilesValue();
	else
	{
		renderText(_val, g, d);
	    return;
	}

	// Very long SMILES skip image generation and the cache entirely.
	if(smilesString!=null && smilesString.length()>MAX_SMILES_LENGTH)
    	{
    	renderText(_val, g, d);
    	return;
    	}
	try
		{
		Integer numInstances = numInstancesInAllLoadedInRecentOrder.get(smilesString);
		int nI = -1;
		if(numInstances == null)
			{
			nI = 0;
			// numTotalInstances counts distinct SMILES, not paints, so the limit of 400 caps
			// distinct keys and vector slots alike.
			++numTotalInstances;
			}
		else
			{
			// A SMILES painted again has its earlier slot moved to the end, keeping its count.
			nI = numInstances - 1;
			allLoadedInRecentOrder.remove(smilesString);
			}
		// The map holds how many times each SMILES occurs in allLoadedInRecentOrder, which is
		// once.
		numInstancesInAllLoadedInRecentOrder.put(smilesString, new Integer(nI+1));
		allLoadedInRecentOrder.add(smilesString);
		// Drop the oldest entries until the image cache is back within its limit
		while(numTotalInstances>maxTotalInstances)
			{
			// Each SMILES holds one vector slot, moved to the end on each paint, so the head is
			// the least recent; its image is dropped together with its count.
			String smileStr = allLoadedInRecentOrder.remove(0);
			numInstances = numInstancesInAllLoadedInRecentOrder.get(smileStr);
			if(numInstances!=null)
				{
				nI = numInstances-1;
				if(nI==0)
					{
					numInstancesInAllLoadedInRecentOrder.remove(smileStr);
					--numTotalInstances;
					smilesToImage.remove(smileStr);
					}
				else	
					numInstancesInAllLoadedInRecentOrder.put(smileStr, nI);
				}
			}
		
		// Width the image would take if bound by height. With a 400x200 cell this is 270, below
		// 360, so the height bound of 180 gives a 270x180 image.
		double maxWidth = d.height * IMG_ASPECT_RATIO * bufferPercentage;
		double actWidth=0, actHeight=0;
		double dx1 = 0, dy1 = 0;
		if(maxWidth<d.width*bufferPercentage)
		{
			actHeight = Math.round(d.height * bufferPercentage);
			actWidth = Math.round(actHeight * IMG_ASPECT_RATIO);
		}
		else
		{
			actWidth = Math.round(d.width * bufferPercentage);
			actHeight = Math.round(actWidth / IMG_ASPECT_RATIO);
		}
		
		// The image is centred. For the 400x200 example this gives offsets 65 and 10, which
		// renderText later uses as margins.
		dx1 = Math.round((d.width-actWidth)/2);
		dy1 = Math.round((d.height-actHeight)/2);

		BufferedImage sbi = smilesToImage.get(smilesString);
		// A cached image is reused only when its size equals the computed box exactly.
		if(sbi == null || sbi.getWidth()!=(int)actWidth || sbi.getHeight()!=(int)actHeight)
		{
			final String smilesStringf = smilesString; 
			final double actWidthf = actWidth;
			final double actHeightf = actHeight;
			// syncExec blocks until the display thread has finished painting into g, so the corner
			// text below is drawn after the image.
			Display.getDefault().syncExec(new Runnable() {
			      public void run () 
			      {
			    	  LOGGER.debug("In Display.synExec - Thread - " + Thread.currentThread().getName());
			    	  paintComponentPriv(g, smilesStringf, actWidthf, actHeightf);
			      }
			 });
			
		}
		else
		{
			g.drawImage(sbi,(int)dx1,(int)dy1,(int)actWidth, (int)actHeight, this);
	        if(debug)
	        	g.drawRect((int)dx1, (int)dy1, (int)actWidth, (int)actHeight);
		}
		// Runs for both cached and fresh images so the SMILES label can sit in the margin.
		renderText(_val, g, d, true, dx1, dy1);
		}
	catch (Exception e)
		{
		// Any failure in bookkeeping or painting leaves the cell showing centred text instead of a
		// blank.
		renderText(_val, g, d);
		LOGGER.debug("Unable to paint smiles \"" + smilesString + "\": " + e.getMessage(), e);
		}

	}
	
    boolean debug = false;
    
	/**
	 * Recomputes the same centring offsets from the current size, since only the box size is
	 * passed in.
	 */
	void paintComponentPriv(Graphics g, String smilesString, double actWidth, double actHeight)
	{
	Dimension d = getSize();
	double dx1 = 0,dy1 = 0;
	dx1 = Math.round((d.width-actWidth)/2);
	dy1 = Math.round((d.height-actHeight)/2);
	long begTime = System.currentTimeMillis();
	BufferedImage bufImg = PythonUtils.get2DImage(smilesString, ".smi", (int)actWidth, (int)actHeight);
	// A missing image falls back to centred text and caches nothing, so the next paint tries
	// again.
	if(bufImg==null)
	{
		renderText(_val, g, d);
		return;
	}
	try
		{
			// Caching happens only here, after a successful fetch; the key's recency entry was
			// already recorded by paintComponent.
			smilesToImage.put(smilesString,bufImg);
			g.drawImage(bufImg,(int)dx1,(int)dy1,(int)actWidth, (int)actHeight, this);
	        if(debug)
	        	g.drawRect((int)dx1, (int)dy1, (int)actWidth, (int)actHeight);
	        long durTime = System.currentTimeMillis()-begTime;
	        // Running totals across this renderer's lifetime feed the average time in the debug
	        // log.
	        timeToPaintSVGs+=durTime;
	        ++numberOfSVGPaints;
	        LOGGER.debug("Total # -> Image: " + numberOfSVGPaints + " time: " + durTime/1000.0 + 
	                		" average time: " + ((double)timeToPaintSVGs)/numberOfSVGPaints/1000.0);
		}
	catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
    int numberOfSVGPaints = 0;
    long timeToPaintSVGs = 0;
    private static final NodeLogger LOGGER = NodeLogger.getLogger(CanvasSmilesRenderer.class);

	}
