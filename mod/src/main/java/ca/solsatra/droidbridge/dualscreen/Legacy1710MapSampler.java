/*
 * Keeps a 128x128 colour map page of the world around the player and fills it in over time. Pages
 * sit on a 128-block grid. Each tick call finds the page that holds the player. When the player
 * moves to another page or dimension, it saves the old page and loads the new one from disk. It
 * then samples up to 32 columns inside a radius-24 circle, reading the world and block objects
 * through reflection. A changed colour sets flags that limit the deflate+Base64 re-encode to once
 * per 250 ms and the disk save to once per 5 s. Every non-private method is synchronized, so ticks
 * and readers share the pixel buffer and the cached reflective handles safely.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;

final class Legacy1710MapSampler {
    static final int SIZE = 128;
    /**
     * sample returns UNKNOWN when it fails, and tick never writes UNKNOWN into pixels, so a cell
     * that already has a colour is never cleared.
     */
    static final int UNKNOWN = 0;

    private static final int MAGIC = 0x44423137; // DB17
    static final int REVEAL_RADIUS = 24;
    /**
     * The reveal square is 49x49 = 2401 cells, and the radius test in tick trims it to a circle.
     */
    static final int REVEAL_DIAMETER = REVEAL_RADIUS * 2 + 1;
    static final int SAMPLES_PER_TICK = 32;
    private final File gameDir;
    /**
     * Integer.MIN_VALUE means no page has been chosen yet; persistIfNeeded skips saving while
     * either centre still holds it.
     */
    private int centerX = Integer.MIN_VALUE;
    private int centerZ = Integer.MIN_VALUE;
    private String dimension = "";
    private int[] pixels = new int[SIZE * SIZE];
    /**
     * The cursor carries across ticks, so each tick resumes the scan where the previous one
     * stopped; it is reset to 0 on a page change.
     */
    private int revealCursor;
    /**
     * dirty starts true so the first encode happens even before any colour is sampled;
     * persistDirty is set only when a sampled colour changes a pixel.
     */
    private boolean dirty = true;
    private boolean persistDirty;
    private long lastPersist;
    private long lastEncoded;
    private String encoded = "";
    /**
     * The world methods are cached for the class in worldOwner, and blockMapColor for the class in
     * blockOwner; a different class triggers a new lookup.
     */
    private Method worldHeight;
    private Method worldBlock;
    private Method worldMeta;
    private Method blockMapColor;
    private Class<?> worldOwner;
    private Class<?> blockOwner;
    private boolean logged;

    Legacy1710MapSampler(File gameDir) { this.gameDir = gameDir; }

    synchronized void tick(Object world, double px, double pz) {
        if (world == null) return;
        String dim = dimensionName(world);
        // The page centre is the grid cell start plus 64. For example, px=-1 gives
        // floorDiv(-1,128)=-1, so the centre is -128+64=-64; px=130 gives 1*128+64=192.
        int cx = floorDiv((int) Math.floor(px), SIZE) * SIZE + SIZE / 2;
        int cz = floorDiv((int) Math.floor(pz), SIZE) * SIZE + SIZE / 2;
        if (cx != centerX || cz != centerZ || !dim.equals(dimension)) {
            // The old page must be saved before the fields change, because pageFile() builds the
            // name from the current centre and dimension.
            persistIfNeeded();
            centerX = cx; centerZ = cz; dimension = dim;
            revealCursor = 0;
            pixels = new int[SIZE * SIZE];
            // The fields are set before loading so the file name matches the new page; if no file
            // exists, the fresh zeroed array stays all UNKNOWN.
            loadPage();
            dirty = true; persistDirty = false;
        }
        // The player's cell inside the page, from 0 to 127 on each axis.
        int playerMapX = (int) Math.floor(px) - (centerX - SIZE / 2);
        int playerMapZ = (int) Math.floor(pz) - (centerZ - SIZE / 2);
        int checked = 0, accepted = 0;
        int limit = REVEAL_DIAMETER * REVEAL_DIAMETER;
        // The loop stops after 32 accepted samples or 4802 checked cells. When most of the circle
        // lies outside the page, this cap still ends the tick.
        while (accepted < SAMPLES_PER_TICK && checked < limit * 2) {
            int cell = (revealCursor++) % limit;
            checked++;
            // The cell index maps to an offset: cell 0 gives (-24,-24), 1224 gives (-24+24,0)…
            // i.e. (0,0), and 2400 gives (24,24); the corners fail the radius test.
            int ox = cell % REVEAL_DIAMETER - REVEAL_RADIUS;
            int oz = cell / REVEAL_DIAMETER - REVEAL_RADIUS;
            if (ox*ox + oz*oz > REVEAL_RADIUS*REVEAL_RADIUS) continue;
            int x = playerMapX + ox, z = playerMapZ + oz;
            if (x < 0 || z < 0 || x >= SIZE || z >= SIZE) continue;
            int color = sample(world, centerX - SIZE / 2 + x, centerZ - SIZE / 2 + z);
            if (color != UNKNOWN && pixels[z*SIZE+x] != color) { pixels[z*SIZE+x] = color; dirty = true; persistDirty = true; }
            // A cell counts against the per-tick budget even when its sample came back UNKNOWN.
            accepted++;
        }
        long now = System.currentTimeMillis();
        if (dirty && now - lastEncoded >= 250L) encode();
        if (persistDirty && now - lastPersist >= 5000L) persistIfNeeded();
    }

    /**
     * The getter re-encodes lazily with the same 250 ms throttle, and returns "" until the first
     * encode succeeds.
     */
    synchronized String encoded() { if (dirty && System.currentTimeMillis() - lastEncoded >= 250L) encode(); return encoded; }
    synchronized int centerX() { return centerX; }
    synchronized int centerZ() { return centerZ; }
    synchronized String dimension() { return dimension; }
    /**
     * Returns the player's fractional position inside the page; with centre 192 and px 130.5 the
     * result is 130.5-128 = 2.5.
     */
    synchronized float playerX(double px) { return (float) (px - (centerX - SIZE / 2)); }
    synchronized float playerY(double pz) { return (float) (pz - (centerZ - SIZE / 2)); }

    /**
     * The height lookup gives a starting Y. The code walks down from there to the first non-air
     * block, takes its map colour and neighbour shade, and returns opaque ARGB; any exception
     * gives UNKNOWN.
     */
    private int sample(Object world, int x, int z) {
        try {
            int y = height(world, x, z); if (y < 0) y = 0; if (y > 255) y = 255;
            Object block = null; int meta = 0;
            for (int yy = y; yy >= 0; yy--) {
                block = getBlock(world, x, yy, z);
                if (block != null && !isAir(block)) { y = yy; meta = getMeta(world, x, yy, z); break; }
            }
            if (block == null || isAir(block)) return UNKNOWN;
            Object mapColor = getMapColor(block, meta);
            boolean water = isWater(block);

            // Render MCP 1.7.10 MapColor with the old renderer brightness model:
            // (north-neighbour height + west-neighbour height)
            //       - (south-neighbour height + east-neighbour height).
            int shadeIndex = brightnessIndexFor(world, x, z, y, water);

            // Most faithful path: ask Minecraft's own MapColor for the final
            // rendered colour for the actual material + this exact shade index.
            int rgb = mapColorRenderedRgb(mapColor, shadeIndex);
            // When the MapColor call yields nothing, the code falls back to a base RGB read from
            // the MapColor fields, then to a guess from the block name, and shades that.
            if (rgb == 0) {
                int base = mapColorRgb(mapColor);
                if (base == 0) base = fallbackBlockColor(block);
                rgb = shade(base, brightnessValue(shadeIndex));
            }
            // A water block whose blue channel is no greater than its red is redrawn in a fixed
            // blue at the same shade.
            if (water && (rgb & 255) <= ((rgb >> 16) & 255)) rgb = shade(0x4040FF, brightnessValue(shadeIndex));
            if (!logged) {
                logged = true;
                System.out.println("[DroidBridgeDualScreen] Forge 1.7.10 surface-height/map-color v4 active rgb=0x" + Integer.toHexString(rgb) + " water=" + water);
            }
            // Forcing alpha to FF guarantees a sampled colour never equals UNKNOWN.
            return 0xFF000000 | (rgb & 0xFFFFFF);
        } catch (Throwable ignored) { return UNKNOWN; }
    }

    /**
     * The three world methods are re-resolved when the world class changes. The height method is
     * used if it returns a Number; otherwise the code scans down from 255 for the first non-air
     * block, or returns 0 if there is none.
     */
    private int height(Object world, int x, int z) throws Exception {
        if (worldOwner != world.getClass() || worldHeight == null) {
            worldOwner = world.getClass();
            worldHeight = findHeight(world.getClass()); worldBlock = findWorldBlock(world.getClass()); worldMeta=findWorldMeta(world.getClass());
        }
        if (worldHeight != null) { Object h = worldHeight.invoke(world, x, z); if (h instanceof Number) return ((Number)h).intValue(); }
        for (int y = 255; y >= 0; y--) if (!isAir(getBlock(world, x, y, z))) return y;
        return 0;
    }
    /**
     * Returns null when no block lookup was found; isAir treats null as air.
     */
    private Object getBlock(Object world, int x, int y, int z) throws Exception { if (worldBlock==null)return null; return worldBlock.invoke(world,x,y,z); }
    /**
     * Metadata falls back to 0 on any failure or non-numeric result.
     */
    private int getMeta(Object world,int x,int y,int z){try{if(worldMeta==null)return 0;Object r=worldMeta.invoke(world,x,y,z);return r instanceof Number?((Number)r).intValue():0;}catch(Throwable e){return 0;}}
    /**
     * Tries the listed names first, then any (int,int) method returning an int or Number whose
     * name contains "height".
     */
    private Method findHeight(Class<?> cls){ Method m=findNamed(cls,new String[]{"getHeightValue","func_72825_h"},2,int.class); if(m!=null)return m; for(Method c:allMethods(cls)) if(c.getParameterTypes().length==2&&c.getParameterTypes()[0]==int.class&&c.getParameterTypes()[1]==int.class&&(c.getReturnType()==int.class||Number.class.isAssignableFrom(c.getReturnType()))&&c.getName().toLowerCase(Locale.ROOT).contains("height")){c.setAccessible(true);return c;} return null; }
    /**
     * Tries the listed names first, then any (int,int,int) method whose return type lives in
     * net.minecraft.block.
     */
    private Method findWorldBlock(Class<?> cls){ Method m=findNamed(cls,new String[]{"getBlock","func_147439_a"},3,null); if(m!=null)return m; for(Method c:allMethods(cls)){ Class<?>[] p=c.getParameterTypes(); if(p.length==3&&p[0]==int.class&&p[1]==int.class&&p[2]==int.class&&c.getReturnType().getName().startsWith("net.minecraft.block.")){c.setAccessible(true);return c;}} return null; }

    private Method findWorldMeta(Class<?> cls){
        Method m=findNamed(cls,new String[]{"getBlockMetadata","func_72805_g"},3,int.class);
        if(m!=null)return m;
        for(Method c:allMethods(cls)){
            Class<?>[] p=c.getParameterTypes();
            String n=c.getName().toLowerCase(Locale.ROOT);
            if(p.length==3&&p[0]==int.class&&p[1]==int.class&&p[2]==int.class&&c.getReturnType()==int.class&&n.contains("metadata")){c.setAccessible(true);return c;}
        }
        return null;
    }

    /**
     * Looks first for a one-int-argument block method returning MapColor, cached per block class
     * and called with meta. If none is found, it uses the first MapColor-typed field of the
     * block's material. It returns null if both fail.
     */
    private Object getMapColor(Object block,int meta){
        try{
            if(blockOwner!=block.getClass()||blockMapColor==null){
                blockOwner=block.getClass(); blockMapColor=null;
                for(Method c:allMethods(block.getClass())){
                    Class<?>[] p=c.getParameterTypes();
                    if(p.length==1&&p[0]==int.class&&c.getReturnType().getName().equals("net.minecraft.block.material.MapColor")){c.setAccessible(true);blockMapColor=c;break;}
                }
            }
            if(blockMapColor!=null)return blockMapColor.invoke(block,meta);
        }catch(Throwable ignored){}

        try{
            Object material=Legacy1710Reflect.invokeAny(block,new String[]{"getMaterial","func_149688_o"});
            if(material!=null){
                for(Field f:allFields(material.getClass()))
                    if(f.getType().getName().equals("net.minecraft.block.material.MapColor")){
                        f.setAccessible(true); return f.get(material);
                    }
            }
        }catch(Throwable ignored){}
        return null;
    }

    /**
     * The named fields are tried first, then any non-static int field. A value counts only if its
     * masked RGB exceeds 255, so 0 through 255 are passed over.
     */
    private int mapColorRgb(Object mapColor){
        if(mapColor==null)return UNKNOWN;
        for(String n:new String[]{"colorValue","field_76291_p","field_76290_q"}){
            try{
                Object v=Legacy1710Reflect.get(mapColor,n);
                if(v instanceof Number){int c=((Number)v).intValue()&0xFFFFFF;if(c>255)return c;if(c==UNKNOWN)continue;}
            }catch(Throwable ignored){}
        }
        for(Field f:allFields(mapColor.getClass())){
            try{
                if(f.getType()==int.class&&!Modifier.isStatic(f.getModifiers())){
                    f.setAccessible(true);int c=f.getInt(mapColor)&0xFFFFFF;if(c>255)return c;
                }
            }catch(Throwable ignored){}
        }
        return UNKNOWN;
    }


    /**
     * Calls the first int-to-int method whose name matches and that gives non-zero RGB.
     * getDeclaredMethods has no fixed order, so which matching method wins is not defined.
     */
    private int mapColorRenderedRgb(Object mapColor,int shade){
        if(mapColor==null)return UNKNOWN;
        try{
            for(Method m:allMethods(mapColor.getClass())){
                Class<?>[] p=m.getParameterTypes();
                if(p.length==1&&p[0]==int.class&&m.getReturnType()==int.class){
                    String n=m.getName();
                    if(n.equals("func_151643_b")||
                            n.equals("getMapColor")||
                            n.toLowerCase(Locale.ROOT).contains("color")){
                        m.setAccessible(true);
                        int raw=((Number)m.invoke(mapColor,shade)).intValue();
                        int rgb=raw&0xFFFFFF;
                        if(rgb!=0)return rgb;
                    }
                }
            }
        }catch(Throwable ignored){}
        return UNKNOWN;
    }


    /**
     * Uses dh = (h(x-1,z)+h(x,z-1)) - (h(x+1,z)+h(x,z+1)). For example, with 70 and 70 against 68
     * and 69, dh=3, which gives land index 2 (255) or water index 0 (180).
     */
    private int brightnessIndexFor(Object world,int x,int z,int y,boolean water){
        int n=heightSafe(world,x-1,z)+heightSafe(world,x,z-1);
        int s=heightSafe(world,x+1,z)+heightSafe(world,x,z+1);
        int dh=n-s;
        if(water){
            if(dh>1)return 0;
            if(dh<-1)return 3;
            return 1;
        }
        if(dh>1)return 2;
        if(dh<-1)return 0;
        return 1;
    }

    /**
     * Only the low two bits choose the brightness.
     */
    private int brightnessValue(int shade){
        switch(shade&3){
            case 0: return 180;
            case 1: return 220;
            case 2: return 255;
            case 3: return 135;
            default: return 220;
        }
    }

    /**
     * A block is air if it is null, its unlocalized name is "tile.air", or its class name ends in
     * ".blockair".
     */
    private boolean isAir(Object b){if(b==null)return true;String u=String.valueOf(Legacy1710Reflect.invokeAny(b,new String[]{"getUnlocalizedName","func_149739_a"})).toLowerCase(Locale.ROOT);return u.equals("tile.air")||b.getClass().getName().toLowerCase(Locale.ROOT).endsWith(".blockair");}
    /**
     * A block is water if its class or unlocalized name contains "water", or the text form of its
     * material does.
     */
    private boolean isWater(Object b){String s=(b.getClass().getName()+" "+String.valueOf(Legacy1710Reflect.invokeAny(b,new String[]{"getUnlocalizedName","func_149739_a"}))).toLowerCase(Locale.ROOT);if(s.contains("water"))return true;Object mat=Legacy1710Reflect.invokeAny(b,new String[]{"getMaterial","func_149688_o"});return mat!=null&&String.valueOf(mat).toLowerCase(Locale.ROOT).contains("water");}

    /**
     * Gives the same numbers as brightnessValue(brightnessIndexFor(...)), computed directly from
     * the neighbour difference.
     */
    private int brightnessFor(Object world,int x,int z,int y,boolean water){
        int north=heightSafe(world,x-1,z), west=heightSafe(world,x,z-1);
        int south=heightSafe(world,x+1,z), east=heightSafe(world,x,z+1);
        int dh=(north+west)-(south+east);
        if(water)return dh>1?180:(dh<-1?135:220);
        return dh>1?255:(dh<-1?180:220);
    }
    /**
     * A failed lookup reads as height 0, which makes that neighbour look low.
     */
    private int heightSafe(Object world,int x,int z){try{return height(world,x,z);}catch(Throwable ignored){return 0;}}
    /**
     * Scales each channel by b/255 with truncation. For example, 0x4040FF at 180 gives
     * 64*180/255=45 and 255*180/255=180, so 0x2D2DB4.
     */
    private int shade(int rgb,int b){return ((((rgb>>16)&255)*b/255)<<16)|((((rgb>>8)&255)*b/255)<<8)|((rgb&255)*b/255);}
    /**
     * The first matching substring wins, so "sandstone" gets the sand colour.
     */
    private int fallbackBlockColor(Object b){String s=(b.getClass().getName()+" "+String.valueOf(Legacy1710Reflect.invokeAny(b,new String[]{"getUnlocalizedName","func_149739_a"}))).toLowerCase(Locale.ROOT); if(s.contains("water"))return 0x4040FF; if(s.contains("grass")||s.contains("leaves")||s.contains("vine"))return 0x5E7C36; if(s.contains("sand"))return 0xD5C98C; if(s.contains("stone")||s.contains("ore"))return 0x707070; if(s.contains("wood")||s.contains("log"))return 0x8F7748; if(s.contains("snow"))return 0xFFFFFF; if(s.contains("lava"))return 0xFF5A00; return 0x8A7A55;}
    /**
     * Id 0 becomes "overworld"; any other id becomes "dim_" plus the id.
     */
    private String dimensionName(Object world){int id=Legacy1710Reflect.getInt(Legacy1710Reflect.get(world,"provider","field_73011_w"),0,"dimensionId","field_76574_g");return id==0?"overworld":"dim_"+id;}

    /**
     * Packs each pixel as 4 big-endian bytes (65536 in total), deflates them, and Base64-encodes
     * the result. On failure dirty and lastEncoded stay unchanged, so the next call retries.
     */
    private void encode(){try{byte[]raw=new byte[pixels.length*4];int o=0;for(int p:pixels){raw[o++]=(byte)(p>>>24);raw[o++]=(byte)(p>>>16);raw[o++]=(byte)(p>>>8);raw[o++]=(byte)p;}Deflater d=new Deflater(Deflater.BEST_SPEED);d.setInput(raw);d.finish();ByteArrayOutputStream b=new ByteArrayOutputStream(raw.length/2);byte[]buf=new byte[8192];while(!d.finished()){int n=d.deflate(buf);if(n>0)b.write(buf,0,n);}d.end();encoded=Base64.getEncoder().encodeToString(b.toByteArray());lastEncoded=System.currentTimeMillis();dirty=false;}catch(Throwable ignored){encoded="";}}

    /**
     * Characters outside [A-Za-z0-9._-] become "_", giving names such as
     * mc1710v4_overworld_-64_192.bin.
     */
    private File pageFile(){File dir=new File(gameDir,"droidbridge_dual_screen_map_pages");if(!dir.isDirectory())dir.mkdirs();String safe=dimension.replaceAll("[^A-Za-z0-9._-]","_");return new File(dir,"mc1710v4_"+safe+"_"+centerX+"_"+centerZ+".bin");}
    /**
     * A header other than MAGIC leaves the page zeroed; a truncated file stops at the first
     * missing int and keeps what was read.
     */
    private void loadPage(){File f=pageFile();if(!f.isFile())return;try{DataInputStream in=new DataInputStream(new BufferedInputStream(new FileInputStream(f)));try{if(in.readInt()!=MAGIC)return;for(int i=0;i<pixels.length;i++)pixels[i]=in.readInt();}finally{in.close();}}catch(Throwable ignored){}}
    /**
     * Writes to a .tmp file, then moves it over the page: atomic replace first, then plain
     * replace, then renameTo.
     */
    private void persistIfNeeded(){if(!persistDirty||centerX==Integer.MIN_VALUE)return;try{File f=pageFile();File tmp=new File(f.getParentFile(),f.getName()+".tmp");DataOutputStream out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));try{out.writeInt(MAGIC);for(int p:pixels)out.writeInt(p);}finally{out.close();}try{Files.move(tmp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(Throwable e){try{Files.move(tmp.toPath(),f.toPath(),StandardCopyOption.REPLACE_EXISTING);}catch(Throwable ee){tmp.renameTo(f);}}persistDirty=false;lastPersist=System.currentTimeMillis();}catch(Throwable ignored){}}
    /**
     * Rounds toward negative infinity: -1/128 truncates to 0, and because the signs differ and
     * there is a remainder, q becomes -1.
     */
    private static int floorDiv(int a,int b){int q=a/b;if((a%b!=0)&&((a^b)<0))q--;return q;}

    /**
     * Names are tried in the given order; a null ret accepts any return type.
     */
    private static Method findNamed(Class<?> cls,String[] names,int params,Class<?> ret){for(String n:names)for(Method m:allMethods(cls))if(m.getName().equals(n)&&m.getParameterTypes().length==params&&(ret==null||m.getReturnType()==ret)){try{m.setAccessible(true);}catch(Throwable ignored){}return m;}return null;}
    /**
     * Collects declared methods from the class up through its superclasses, subclass first,
     * including private ones.
     */
    private static List<Method> allMethods(Class<?> c){List<Method>out=new ArrayList<Method>();Class<?>x=c;while(x!=null){try{out.addAll(Arrays.asList(x.getDeclaredMethods()));}catch(Throwable ignored){}x=x.getSuperclass();}return out;}
    private static List<Field> allFields(Class<?> c){List<Field>out=new ArrayList<Field>();Class<?>x=c;while(x!=null){try{out.addAll(Arrays.asList(x.getDeclaredFields()));}catch(Throwable ignored){}x=x.getSuperclass();}return out;}
}
