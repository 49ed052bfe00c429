/*
 * Scatters pixels: each interior pixel takes the colour of a randomly chosen one of its eight
 * neighbours, and the changes are written into the same AndroidImage, which is returned.
 */
package com.torlaren.minhang.yuan.ui.image_filters;

import java.util.Random;

public class PervasionFilter implements IAndroidFilter {
	
	private int width;
	private int height;
	
	@Override
	public AndroidImage process(AndroidImage imageIn) {
		width=imageIn.getWidth();
		height=imageIn.getHeight();
		Random ra=new Random();
		// Border rows and columns are skipped so every neighbour index stays in range; an image
		// under 3 pixels on a side is left unchanged.
		for(int y=1;y<height-1;y++)
		{
			for(int x=1;x<width-1;x++)
			{
				// 随机取一个相邻像素(不含自身)
				int ram_x = x;
                int ram_y = y;
                while (ram_x == x && ram_y == y) {
                    ram_x = x - 1 + ra.nextInt(3);
                    ram_y = y - 1 + ra.nextInt(3);
                }
                
                int r=imageIn.getRComponent(ram_x,ram_y);
                int g=imageIn.getGComponent(ram_x,ram_y);
                int b=imageIn.getBComponent(ram_x,ram_y);
                // Writes in place, so neighbours above and to the left may already hold moved
                // colours.
                imageIn.setPixelColour(x, y, r, g, b);
			}
		}
		imageIn.clearColourArray();
		return imageIn;
	}

}
