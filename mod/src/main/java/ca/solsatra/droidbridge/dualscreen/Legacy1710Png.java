/*
 * Writes row-major RGBA bytes (width*height*4 of them) as a PNG file. Each row gets a leading
 * filter byte 0, the whole image is deflated as one block, and the IHDR, IDAT and IEND chunks
 * follow the signature.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Legacy1710Png {
    static void write(File file,int width,int height,byte[] rgba)throws IOException{
        File parent=file.getParentFile(); if(parent!=null&&!parent.isDirectory())parent.mkdirs();
        ByteArrayOutputStream raw=new ByteArrayOutputStream((width*4+1)*height);
        // Each row reads width*4 bytes at offset y*width*4, so rgba must hold at least
        // width*height*4 bytes.
        for(int y=0;y<height;y++){raw.write(0);raw.write(rgba,y*width*4,width*4);}
        Deflater deflater=new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(raw.toByteArray()); deflater.finish();
        ByteArrayOutputStream idat=new ByteArrayOutputStream(); byte[] buf=new byte[4096];
        while(!deflater.finished()){int n=deflater.deflate(buf); if(n>0)idat.write(buf,0,n);} deflater.end();
        DataOutputStream out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        // The IHDR fields are width, height, bit depth 8, colour type 6 (RGBA), then zero for
        // compression, filter and interlace.
        try{out.writeLong(0x89504e470d0a1a0aL);ByteArrayOutputStream ihdr=new ByteArrayOutputStream();DataOutputStream ih=new DataOutputStream(ihdr);ih.writeInt(width);ih.writeInt(height);ih.writeByte(8);ih.writeByte(6);ih.writeByte(0);ih.writeByte(0);ih.writeByte(0);ih.close();chunk(out,"IHDR",ihdr.toByteArray());chunk(out,"IDAT",idat.toByteArray());chunk(out,"IEND",new byte[0]);}
        finally{out.close();}
    }
    /**
     * Each chunk is written as length, type, data, then a CRC32 over the type and data.
     */
    private static void chunk(DataOutputStream out,String type,byte[]data)throws IOException{byte[]name=type.getBytes("US-ASCII");out.writeInt(data.length);out.write(name);out.write(data);CRC32 crc=new CRC32();crc.update(name);crc.update(data);out.writeInt((int)crc.getValue());}
}
