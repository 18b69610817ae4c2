/*
 * Drives an SSCD smart card over an OpenCard channel by building ISO 7816 command APDUs and
 * turning non-9000 status words into exceptions. Public methods without a channel parameter, apart
 * from useExtendedLengthAPDUs, release and isSscdActivated, share one pattern: allocate the card
 * channel, reselect the application through establishAppletConnection, delegate to an overload
 * that takes the channel, and release the channel in finally. authIasEcc runs a triple-DES mutual
 * authentication, derives session keys with SHA-1 and opens a secure channel through
 * MBSecureChannel, which release resets. The serial number read by readSerialNumber is cached and
 * reused by authIasEcc when it is 8 bytes long.
 */
package de.zaltevik.mw.sscd.impl;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;
import de.cardcontact.opencard.service.isocard.IsoCardSelector;
import de.zaltevik.mw.egov.ifc.DataGroup;
import de.zaltevik.mw.egov.ifc.EgovException;
import de.zaltevik.mw.sscd.ifc.ConstantsSscd;
import de.zaltevik.mw.sscd.ifc.SscdCardServiceInterface;
import de.zaltevik.mw.sscd.ifc.SscdException;
import de.zaltevik.mw.util.ISOCommandAPDU;
import de.zaltevik.mw.util.MWUtil;
import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.mw.util.securechannel.SecureChannelProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.SystemAccess;
import opencard.core.util.Tracer;
import opencard.opt.iso.fs.CardFilePath;
import opencard.opt.service.CardServiceObjectNotAvailableException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Card service whose per-instance state is the cached serial number, the extended-length flag and
 * the channel remembered by selectApplet; every card exchange goes through MWUtil.sendCommandAPDU.
 */
public class SscdCardService extends CardService implements
		SscdCardServiceInterface 
{
	private static final int MAX_WRITE_BUF_LEN = 200; 
	private byte[] pin = {0x01,0x02,0x03,0x04};
	byte[] adminPinValue = {0x39,0x39,0x39,0x39,0x39,0x39};
	/**
	 * Set by readSerialNumber with the trailing status word removed; authIasEcc uses it only when
	 * it is exactly 8 bytes long, and otherwise asks the card with GET DATA.
	 */
	private byte[] cardSerialNumberFromEfSn;
	private boolean useExtendedLengthAPDUs = false;
	/**
	 * Assigned in selectApplet to the channel obtained there; the reference is kept after
	 * releaseCardChannel has run.
	 */
	private CardChannel theChannel;
	private static Tracer ctracer = new Tracer(SscdCardService.class);
	
	public SscdCardService() 
	{
		// Registering Bouncy Castle lets the "BC" provider name in Cipher.getInstance and
		// Mac.getInstance resolve. Security.addProvider does nothing and returns -1 when a
		// provider with the same name is already installed, so building several instances installs
		// it once.
		BouncyCastleProvider bcprovider = new BouncyCastleProvider();

		Security.addProvider(bcprovider);
		
		// The returned channel is discarded here; any failure is only printed inside
		// establishAppletConnection.
		establishAppletConnection();
	}
	
	@Override
	public void useExtendedLengthAPDUs(boolean enabled)
	{
		this.useExtendedLengthAPDUs = enabled;
	}
	
	/**
	 * Selects the master file, then the elementary file D003 beneath it (P1=02), then reads 8
	 * bytes at offset 2. Any non-9000 status throws, with the status word appended in decimal, so
	 * 0x6A82 appears as 27266.
	 */
	private byte[] getSn(CardChannel cc) throws SscdException, CardTerminalException
	{
		byte[] efSnFid =  new byte[]{(byte)0xd0,0x03};
		byte[] rootFid = new byte[]{(byte)0x3F,0x00};
		
		CommandAPDU capdu = new ISOCommandAPDU(	(byte)0x00,
	   						(byte)0xA4,
	   						(byte)0x00,
	   						(byte)0x00,
	   						rootFid);
	   		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
	   		
	   		if(rsp.sw()!= 0x9000)
	   			throw new SscdException("Could not select root file "+rsp.sw());
	   		
	   		capdu = new ISOCommandAPDU((byte)0x00,
						(byte)0xA4,
						(byte)0x02,
						(byte)0x00,
						efSnFid); 
	   		rsp = MWUtil.sendCommandAPDU(capdu, cc);
	   		if(rsp.sw() != 0x9000)
	   			throw new SscdException("Could not select file to get SerialNumber "+rsp.sw());
	   		
	   		// READ BINARY: P1P2 = 0002 is the byte offset and 8 is Le, so the bytes at offsets 2
	   		// to 9 of the file are requested.
	   		capdu = new ISOCommandAPDU((byte)0x00,
						(byte)0xB0,
						(byte)0x00,
						(byte)0x02,
						 0x08); 
	   		rsp = MWUtil.sendCommandAPDU(capdu, cc);
	   		if(rsp.sw() != 0x9000)
	   			throw new SscdException("Could not read file to get SerialNumber"+rsp.sw());
	   		// The buffer is returned as received; readSerialNumber drops its last two bytes as the
	   		// status word.
	   		return rsp.getBuffer();
	}
	
	/**
	 * Selects the application whose path holds the same 14 bytes as the AID in selectSscd. A
	 * selector found as channel state is reused, and a new IsoCardSelector for the path is built
	 * otherwise. The caller must already have allocated the channel.
	 */
	private CardChannel establishAppletConnection()
	{
		CardChannel cc = null;
		
		try 
		{
			CardFilePath path = new CardFilePath("#E828BD080FD2504543432D654944");
			
			cc = getCardChannel();
			
			IsoCardSelector cardSelector  = null;
			if (cc!=null)
			{
				cardSelector  = (IsoCardSelector) cc.getState();
			}
			
			if (cardSelector==null)
			{
				cardSelector = new IsoCardSelector(path);
			}
			
			cc = getCardChannel();
			
			cardSelector.selectFile(cc, null, path);
		} catch (InvalidCardChannelException e) {
			e.printStackTrace();
		} catch (CardServiceObjectNotAvailableException e) {
			e.printStackTrace();
		} catch (CardServiceUnexpectedStatusWordException e) {
			e.printStackTrace();
		} catch (CardTerminalException e) {
			e.printStackTrace();
		}
		
		return cc;
	}
	
	/**
	 * Any EgovException, including one from a non-9000 status, is printed and turned into false,
	 * so a wrong PIN gives false rather than an exception.
	 */
	@Override
	public boolean verify(byte[] pin, byte id) throws EgovException 
	{
		try 
		{
			// Allocation comes before establishAppletConnection so that it works on the allocated
			// channel; the finally block releases the channel on every path.
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verify(cc, pin, id);
		} 
		catch (EgovException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
	}
	
	/**
	 * VERIFY (INS 20) with P2 set to the caller's reference id and the PIN as data. A non-9000
	 * status throws an EgovException that carries the status word, while terminal or channel
	 * failures are printed and give false.
	 */
	public boolean verify(CardChannel cc, byte[] pinBytes, byte id) throws EgovException 
	{
		CommandAPDU capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x20,(byte)0x00,id,pinBytes);
		try 
		{
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if(rsp.sw() != 0x9000)
				throw new EgovException(rsp.sw());
			
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * An SscdException from the select propagates to the caller, and a CardTerminalException is
	 * printed and gives false.
	 */
	@Override
	public boolean selectApplet() throws SscdException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			theChannel = cc;
			return selectSscd(cc);
		} 
		catch (CardTerminalException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
	}
	
	/**
	 * SELECT by AID (P1=04) with P2=0C, so no response data is asked for. Lc 0x0E equals the
	 * 14-byte AID. Status 6982 and 6988 get their own messages, and any other non-9000 status gets
	 * a generic one.
	 */
	private boolean selectSscd(CardChannel cc) throws CardTerminalException, SscdException
	{
		// 50 is the buffer capacity; the command needs 5 header bytes plus 14 AID bytes, 19 in
		// all.
		CommandAPDU capdu = new CommandAPDU(50);
		byte[] aid = new byte[]{(byte) 0xe8,0x28,(byte) 0xbd,0x08,0x0f, (byte) 0xd2,0x50,0x45,0x43,0x43,0x2d,0x65,0x49,0x44};
		
		capdu.append((byte)0x00);
		capdu.append((byte)0xa4);
		capdu.append((byte)0x04);
		capdu.append((byte)0x0C);
		capdu.append((byte)0x0E);
		capdu.append(aid);
		
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		
		if(rsp.sw()!= 0x9000)
		{
			if(rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x"+Integer.toHexString(rsp.sw())+")");
			else if(rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x"+Integer.toHexString(rsp.sw())+")");
			else
				throw new SscdException("Could not select ADF (0x"+Integer.toHexString(rsp.sw())+")");
		}

		return true;
	}
	
	/**
	 * Same SELECT-by-AID form as selectSscd, with Lc 0x0B for the 11-byte AID and the same
	 * status-word mapping.
	 */
	private boolean selectPki(CardChannel cc) throws CardTerminalException, SscdException
	{
		CommandAPDU capdu = new CommandAPDU(50);
		//f0496173456363526f6f74
		byte[] aid = new byte[]{(byte) 0xf0,0x49,0x61,0x73,0x45,0x63,0x63,0x52,0x6f,0x6f,0x74};
		
		capdu.append((byte)0x00);
		capdu.append((byte)0xa4);
		capdu.append((byte)0x04);
		capdu.append((byte)0x0C);
		capdu.append((byte)0x0B);
		capdu.append(aid);
		
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		
		if(rsp.sw()!= 0x9000)
		{
			if(rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x"+Integer.toHexString(rsp.sw())+")");
			else if(rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x"+Integer.toHexString(rsp.sw())+")");
			else
				throw new SscdException("Could not select ADF (0x"+Integer.toHexString(rsp.sw())+")");
		}

		return true;
	}

	/**
	 * Resets only the MBSecureChannel singleton that authIasEcc opened; no card channel is
	 * allocated or released here.
	 */
	@Override
	public void release() throws SscdException
	{
		try 
		{
			MBSecureChannel.getInstance().reset();
		} catch (InvalidCardChannelException ex) {
			throw new SscdException("Reset SecureChannel failed!");
		}
	}
	
	/**
	 * SELECT of an EF under the current DF (P1=02, P2=0C) by the data group's 2-byte file
	 * identifier; failures raise EgovException rather than SscdException.
	 */
	private void selectDG(DataGroup dg, CardChannel cc) throws CardTerminalException, EgovException
	{
		CommandAPDU capdu = new CommandAPDU(50);
		
		capdu.append((byte)0x00);
		capdu.append((byte)0xa4);
		capdu.append((byte)0x02);
		capdu.append((byte)0x0C);
		capdu.append((byte)0x02);
		// The FID is sent big-endian: for 0xD003, the shift by 8 gives D0 and the mask gives 03.
		capdu.append((byte)(dg.getFid()>>8));
		capdu.append((byte)(dg.getFid()&0xFF));
		
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		
		if(rsp.sw()!= 0x9000)
		{
			if(rsp.sw() == 0x6982)
				throw new EgovException("Security Conditions not satisfied (0x"+Integer.toHexString(rsp.sw())+")");
			else if(rsp.sw() == 0x6988)
				throw new EgovException("Secure Channel not available (0x"+Integer.toHexString(rsp.sw())+")");
			else
				throw new EgovException("Could not select file (0x"+Integer.toHexString(rsp.sw())+")");
		}

	}
	
	/**
	 * No catch block, so SscdException and CardTerminalException reach the caller after the
	 * channel is released.
	 */
	@Override
	public byte[] selectDsDf() throws SscdException, CardTerminalException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectDsDf(cc);
		} 
		finally
		{
			releaseCardChannel();
		}
		
	}
	
	/**
	 * SELECT with P1=01 picks a DF under the current DF, and P2=00 asks for control information.
	 * Besides 9000, status 6283 is accepted; ISO 7816-4 uses it for a selected file that is
	 * deactivated. The caller receives the status word so it can tell the two cases apart.
	 */
	private byte[] selectDsDf(CardChannel cc) throws SscdException, CardTerminalException
	{
		CommandAPDU capdu = new CommandAPDU(50);
		
		capdu.append((byte)0x00);
		capdu.append((byte)0xa4);
		capdu.append((byte)0x01);
		capdu.append((byte)0x0);
		capdu.append((byte)0x02);
		capdu.append(ConstantsSscd.DS_DF[0]);
		capdu.append(ConstantsSscd.DS_DF[1]);
		
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		
		if(rsp.sw()!= 0x9000 && rsp.sw() != 0x6283)
		{
			if(rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x"+Integer.toHexString(rsp.sw())+")");
			else if(rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x"+Integer.toHexString(rsp.sw())+")");
			else
				throw new SscdException("Could not select file (0x"+Integer.toHexString(rsp.sw())+")");
		}
		// The two status bytes are returned as they are, for example {0x62, 0x83}, and
		// isSscdActivated interprets them.
		byte[] sw = new byte[]{rsp.sw1(),rsp.sw2()};
		return sw;
	}
	
	/**
	 * SscdException is rethrown unchanged; any other exception, including runtime ones from key
	 * setup, is printed and gives false.
	 */
	@Override
	public boolean authIasEcc() throws SscdException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return authIasEcc(cc);
		}  
		catch (SscdException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
	}
	
	public boolean authIasEcc(CardChannel cc) throws SscdException
	{
		try 
		{
			// the keys the card shares for device authentication come from the settings (mw.properties)
			byte[] kEncBytes = MWUtil.hexToByte(SystemAccess.getSystemAccess().getProperty("IasEcc.kEnc")); 
			// Only the first 16 bytes of each key are used, as two-key triple DES; a property
			// shorter than 16 bytes makes SecretKeySpec throw IllegalArgumentException, which the
			// wrapper catches and reports as false.
			byte[] kMacBytes = MWUtil.hexToByte(SystemAccess.getSystemAccess().getProperty("IasEcc.kMac"));
			// new byte[8] is an all-zero IV, used both to encrypt the host cryptogram and to
			// decrypt the card's.
			byte[] ivBytes = new byte[8];
			SecretKey kEnc = new SecretKeySpec(kEncBytes, 0, 16, "DESede");
			SecretKey kMac = new SecretKeySpec(kMacBytes, 0, 16, "DESede");
			
			// Host-side random challenge, random host serial, and a 32-byte random key share that
			// later joins the card's share in the session key seed.
			byte rndIfd[] = new byte[8];
			byte snIfd[] = new byte[8];
			byte kIfd[] = new byte[32];
			
			new SecureRandom().nextBytes(rndIfd);
			new SecureRandom().nextBytes(snIfd);
			new SecureRandom().nextBytes(kIfd);
			
			byte[] cardSerialNo    = null;
			
			if (this.cardSerialNumberFromEfSn!=null &&cardSerialNumberFromEfSn.length==8) 
			{
				cardSerialNo  = this.cardSerialNumberFromEfSn;
			}
			else
			{
				
				CommandAPDU capdu = new ISOCommandAPDU((byte)0x00,(byte)0xCB,(byte)0x7F, (byte)0xFF ,8);
				ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
				
				if(rsp.sw()!= 0x9000)
					throw new SscdException(rsp.sw());
				
				cardSerialNo = Arrays.copyOfRange(rsp.getBytes(), 0, rsp.getLength()-2);
			}
			
			// Six bytes form two tag-length-value objects, 80 01 0C and 83 01 84, sent with MSE
			// SET (INS 22, P1 C1) for control reference template A4.
			byte[] cdata  = new byte[] { (byte) 0x80, (byte) 0x01, (byte) 0x0C, (byte) 0x83, 0x01, (byte) 0x84 };
			//MSE
			CommandAPDU capdu = new ISOCommandAPDU((byte)0x00,(byte)0x22,(byte)0xC1, (byte)0xA4 ,cdata);
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			
			if(rsp.sw()!= 0x9000)
				throw new SscdException(rsp.sw());
			
			// GET CHALLENGE (INS 84, Le 8) returns the card's random, with the status word
			// stripped as for the serial.
			capdu = new ISOCommandAPDU((byte)0x00,(byte)0x84,(byte)0x00, (byte)0x00 ,8);
			rsp = MWUtil.sendCommandAPDU(capdu, cc);
			
			if(rsp.sw()!= 0x9000)
				throw new SscdException(rsp.sw());
			
			byte[] cardChallenge = Arrays.copyOfRange(rsp.getBytes(), 0, rsp.getLength()-2);

			// Plaintext is RND.IFD || SN.IFD || RND.ICC || SN.ICC || K.IFD, 8+8+8+8+32 = 64 bytes,
			// a multiple of the DES block size, which NoPadding requires; a card value of another
			// length would give IllegalBlockSizeException, caught below.
			byte[] concatenateArray = org.bouncycastle.util.Arrays.concatenate(rndIfd, snIfd);
			concatenateArray = org.bouncycastle.util.Arrays.concatenate(concatenateArray, cardChallenge);
			concatenateArray = org.bouncycastle.util.Arrays.concatenate(concatenateArray, cardSerialNo,kIfd);
			
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
 			cipher.init(Cipher.ENCRYPT_MODE, kEnc, new IvParameterSpec(ivBytes));
 			byte[] encBytes = cipher.doFinal(concatenateArray);
 			// The 8-byte MAC over the 64-byte cryptogram makes the MUTUAL AUTHENTICATE (INS 82)
 			// data field 72 bytes long.
 			byte[] macBytes = this.createMac(encBytes,kMac);
 			byte[] cDataAuth = org.bouncycastle.util.Arrays.concatenate(encBytes, macBytes);
 			capdu = new ISOCommandAPDU((byte)0x00,(byte)0x82,(byte)0x00, (byte)0x00 ,cDataAuth,0);
 			rsp = MWUtil.sendCommandAPDU(capdu, cc);
 			
 			if(rsp.sw()!= 0x9000)
				throw new SscdException(rsp.sw());
 			
 			// The response is read as a 64-byte card cryptogram at offsets 0 to 63 followed by its
 			// 8-byte MAC at offsets 64 to 71.
 			byte[] eicc = org.bouncycastle.util.Arrays.copyOfRange(rsp.getBytes(),0, 64);
 			byte[] micc = org.bouncycastle.util.Arrays.copyOfRange(rsp.getBytes(),64, 72);
 			
 			// The MAC is checked before decryption, so a response whose MAC does not match throws
 			// before any of its content is used.
 			byte[] macVBytes = this.createMac(eicc,kMac);
 			if(!org.bouncycastle.util.Arrays.areEqual(macVBytes,micc))
 				throw new SscdException("MAC verification failed");
 			
 			
 			// Decrypted offsets: 0 to 7 must equal the card challenge, 16 to 23 must echo the host
 			// random, and 32 to 63 are the card's key share; the bytes in between are not checked.
 			byte[] decrypted = decrypt(eicc, kEnc,ivBytes);
 			byte[] rRndICC = org.bouncycastle.util.Arrays.copyOfRange(decrypted, 0,8);
 			byte[] rRndIFD = org.bouncycastle.util.Arrays.copyOfRange(decrypted,16,24);
 			byte[] kIcc = org.bouncycastle.util.Arrays.copyOfRange(decrypted, 32,64);
 			
 			
 			if(!org.bouncycastle.util.Arrays.areEqual(rRndICC,cardChallenge))
 				throw new SscdException("RND.ICC verification failed");
 			
 			if(!org.bouncycastle.util.Arrays.areEqual(rRndIFD,rndIfd))
 				throw new SscdException("RND.IFD verification failed");
 			
 			byte[] kSeed = new byte[0];
 			
 			// The seed is the byte-wise XOR of the two 32-byte key shares, so it is 32 bytes long.
 			for(int round=0;round<32;round++)
 			{
 				kSeed    =  org.bouncycastle.util.Arrays.append(kSeed, (byte) (kIcc[round] ^ kIfd[round])); 
 			}
 			
 			MessageDigest md = MessageDigest.getInstance("SHA1");
 			
 			int counter = 1;

 			byte[] appendix = new byte[4];
 			
 			final int bitShift = 24;
 			final int bitmask = 0xFF;
 			
 			// big-endian 32-bit counter
 			appendix[0] = (byte) (counter >> bitShift    & bitmask);
 			// Subtraction binds tighter than shift, and shift tighter than the mask, so this is
 			// (counter >> 16) & 0xFF; for counter 1 the four bytes become 00 00 00 01.
 			appendix[1] = (byte) (counter >> bitShift - 8  & bitmask);
 			appendix[2] = (byte) (counter >> bitShift - 16 & bitmask);
 			appendix[3] = (byte) (counter >> bitShift - 24 & bitmask);
 			
 			byte[] kSeedAppended = org.bouncycastle.util.Arrays.concatenate(kSeed, appendix);
 			// skEnc is the first 16 bytes of SHA-1(seed || 00000001); the same steps with counter
 			// 2 give skMac.
 			byte[] skEnc = org.bouncycastle.util.Arrays.copyOfRange(md.digest(kSeedAppended), 0, 16);
 			
 			md.reset();
 			counter = 2;

 			appendix = new byte[4];
 			appendix[0] = (byte) (counter >> bitShift    & bitmask);
 			appendix[1] = (byte) (counter >> bitShift - 8  & bitmask);
 			appendix[2] = (byte) (counter >> bitShift - 16 & bitmask);
 			appendix[3] = (byte) (counter >> bitShift - 24 & bitmask);
 			kSeedAppended = org.bouncycastle.util.Arrays.concatenate(kSeed, appendix);
 			byte[] skMac = org.bouncycastle.util.Arrays.copyOfRange(md.digest(kSeedAppended), 0, 16);
 			
 			//SSC
 			byte[] ssc = org.bouncycastle.util.Arrays.concatenate(org.bouncycastle.util.Arrays.copyOfRange(cardChallenge, 4, 8),org.bouncycastle.util.Arrays.copyOfRange(rndIfd, 4, 8));

 			System.out.println("Authentication done. SM Keys generated and ready for usage.");
 			
 			SecretKey kenc_secretKey = new SecretKeySpec(skEnc, "DESede");
 			SecretKey kmac_secretKey = new SecretKeySpec(skMac, "DESede");

 			// From here the secure channel singleton holds the session keys and counter; release()
 			// resets it.
 			MBSecureChannel.openSecureChannel(kenc_secretKey, kmac_secretKey, SecureChannelProtocol.BAC, ssc);
 			
 			return true;
 		} 
 		catch (InvalidCardChannelException | CardTerminalException e)
		{
 			e.printStackTrace();
		} catch (NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException ex) 
		{
			ex.printStackTrace();
		} catch (InvalidKeyException e) { 
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Produces the ISO 9797-1 algorithm 3 MAC from Bouncy Castle over input that padForDes has
	 * padded first; the two-key kMac supplies the key.
	 */
	private static byte[] createMac(byte[] input, SecretKey kMac) throws InvalidKeyException, IllegalStateException, IOException, NoSuchAlgorithmException, NoSuchProviderException
	{
		Mac macV = Mac.getInstance("ISO9797ALG3MAC", "BC");
		macV.init(kMac);
		return macV.doFinal(padForDes(input));
	}
	
	/**
	 * CBC decryption without padding, so the input length must be a multiple of 8; the 64-byte
	 * card cryptogram meets this.
	 */
	private static byte[] decrypt(byte[] input, SecretKey kEnc, byte[] iv) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
	{
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "BC");
			   cipher.init(Cipher.DECRYPT_MODE, kEnc, new IvParameterSpec(iv));
			   return cipher.doFinal(input);
	}
	
	private static byte[] padForDes(byte[] inputByte) throws IOException 
	{
		int missingByte = inputByte.length % 8;

		// For the 64-byte cryptograms used here, 64 % 8 is 0, so missingByte becomes 8 and the
		// output is the input, then 0x80, then seven zero bytes, 72 bytes in all.
		if(missingByte==0)
		{
			missingByte =8; 
		}
		
        ByteArrayOutputStream bos = new ByteArrayOutputStream( );
        // write(byte[]) is inherited from OutputStream and declares IOException, which is why this
        // method and createMac declare it.
        bos.write(inputByte);
        bos.write(0x80);
        
        for(int i = 1;i<missingByte;i++)
        {
        	 bos.write(0);
        }
		return bos.toByteArray();
	}
	
	 /**
	  * VERIFY against the PIN_RAD reference; a non-9000 status throws SscdException with the
	  * status word, and terminal failures give false.
	  */
	 public boolean verifyRadPin(CardChannel cc, byte[] pin) throws SscdException 
	 { 
		 CommandAPDU capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x20,(byte)0x00,ConstantsSscd.PIN_RAD,pin);
	   	   
		try 
		{
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if(rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());   
	
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) 
		{
			e.printStackTrace();
		}
		return false;
	 }

	/**
	 * The catch block also covers SscdException, so a rejected PIN is printed and returns false,
	 * unlike verifyUserPin, which rethrows.
	 */
	@Override
	public boolean verifyAdminPin(byte[] pin) throws SscdException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyAdminPin(cc, pin);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
		
	}
	
	public boolean verifyAdminPin(CardChannel cc, byte[] pin) throws SscdException
	{
		CommandAPDU capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x20,(byte)0x00,ConstantsSscd.PIN_ADMIN,pin);
		try 
		{
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if(rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());
			
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) 
		{
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	@Override
	public boolean activateFile()throws SscdException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return activateDsDf(cc);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
	}
	
	private boolean activateDsDf(CardChannel cc) throws SscdException
	{
		// ACTIVATE FILE (INS 44) with P1P2 00 00 and no identifier, so it acts on the card's
		// current file, which follows the selection made by establishAppletConnection.
		CommandAPDU capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x44,(byte)0x00,(byte)0x00,0x0);
		  
		try 
		{
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			 
			if(rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());             

			return true;
		 } catch (InvalidCardChannelException | CardTerminalException e) 
		{
			e.printStackTrace();
		}  
		return false;
	}
	
	@Override
	public boolean isSscdActivated() throws SscdException, CardTerminalException
	{
		// Goes through the public selectDsDf, so this method allocates and releases the channel
		// itself.
		byte[] sw = this.selectDsDf();
		 
		// 9000 means DS_DF was selected normally and counts as activated; 6283, the
		// deactivated-file status accepted by selectDsDf, gives false.
		if(sw[0] == (byte)0x90 && sw[1] == 0x0)
		{
			return true;
		}
		else if (sw[0] == 0x62 && sw[1] == (byte)0x83)
		{
			return false;
		}
		else if(sw[0] == 0x62 && sw[1] == (byte)0x82)
		{
			return false;
		}
		else
		{
			throw new SscdException("DS_DF not activated but not locked as well.");
		}
	}

	@Override
	public boolean unblockRadPin(byte[] newPin) throws SscdException 
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return unblockRadPin(cc,newPin);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
	}
	
	private boolean unblockRadPin(CardChannel cc, byte[] newPin) throws SscdException
	{
		// RESET RETRY COUNTER (INS 2C) with P1=02 sends only the new reference data for PIN_RAD,
		// with no resetting code.
		CommandAPDU capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x2C,(byte)0x02,ConstantsSscd.PIN_RAD,newPin);
		 
		try 
		{
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			 
			 if(rsp.sw() != 0x9000)
				 	throw new SscdException(rsp.sw());             
			 
			 return true;
		} catch (InvalidCardChannelException | CardTerminalException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * As in verifyAdminPin, a rejected PIN ends in the catch-all and returns false.
	 */
	@Override
	public boolean verifyRadPin(byte[] pin) throws SscdException 
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyRadPin(cc, pin);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			releaseCardChannel();
		}
		
		return false;
	}

	/**
	 * A status-word failure is rethrown with the status word kept through getSw, and a terminal
	 * failure is rethrown with only its message.
	 */
	@Override
	public boolean verifyUserPin(byte[] pin) throws SscdException 
	{
		 try 
		 {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyUserPin(cc, pin);
		} 
		 catch (SscdException e) 
		 {
			 e.printStackTrace();
			 throw new SscdException("PIN verification failed. "+e.getMessage(),e.getSw());
		 } 
		catch (CardTerminalException e) 
		{
			 throw new SscdException("PIN verification failed. "+e.getMessage());
		} finally
		{
			releaseCardChannel();
		}
	}
	
	public boolean verifyUserPin(CardChannel cc, byte[] pin) throws SscdException, CardTerminalException
	{
		// The PKI application is selected first so that PIN_USER refers to its reference data; an
		// exception from this selection propagates rather than giving false.
		selectPki(cc);
		CommandAPDU capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x20,(byte)0x00,ConstantsSscd.PIN_USER,pin);
		 
		try 
		{
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			 
			if(rsp.sw() != 0x9000)
				throw new SscdException(rsp.sw());              
			
			return true;
		} catch (InvalidCardChannelException | CardTerminalException e) 
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public byte[] selectEfTokenInfo() throws SscdException, CardTerminalException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectEfTokenInfo(cc);
		} 
		finally
		{
			releaseCardChannel();
		}
		
	}

	/**
	 * SELECT of an EF under the current DF (P1=02, P2=00) for EF_TOKENINFO; as in selectDsDf, 6283
	 * is accepted and both status bytes are returned.
	 */
	private byte[] selectEfTokenInfo(CardChannel cc) throws SscdException, CardTerminalException
	{
		CommandAPDU capdu = new CommandAPDU(50);
		  
		capdu.append((byte)0x00);
		capdu.append((byte)0xa4);
		capdu.append((byte)0x02);
		capdu.append((byte)0x0);
		capdu.append((byte)0x02);
		capdu.append(ConstantsSscd.EF_TOKENINFO[0]);
		capdu.append(ConstantsSscd.EF_TOKENINFO[1]);
		 
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		 
		if(rsp.sw()!= 0x9000 && rsp.sw() != 0x6283)
		{
			if(rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x"+Integer.toHexString(rsp.sw())+")");
			else if(rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x"+Integer.toHexString(rsp.sw())+")");
			else
				throw new SscdException("Could not select file (0x"+Integer.toHexString(rsp.sw())+")");
		}
		byte[] sw = new byte[]{rsp.sw1(),rsp.sw2()};
		return sw;
	}
	
	@Override
	public byte[] selectADF() throws SscdException, CardTerminalException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectADF(cc);
		} 
		finally
		{
			releaseCardChannel();
		}
		
	}
	
	private byte[] selectADF(CardChannel cc) throws CardTerminalException, SscdException
	{
		CommandAPDU capdu = new CommandAPDU(50);
		// Shares its first seven bytes with the SSCD AID in selectSscd and differs after them.
		byte[] aid = new byte[]{(byte) 0xe8,0x28,(byte) 0xbd,0x08,0x0f,(byte) 0xd2,0x50,0x47,0x65,0x6e,0x65,0x72,0x69,0x63};
		
		capdu.append((byte)0x00);
		capdu.append((byte)0xa4);
		capdu.append((byte)0x04);
		capdu.append((byte)0x0C);
		capdu.append((byte)0x0E);
		capdu.append(aid);
		
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		
		if(rsp.sw()!= 0x9000)
		{
			if(rsp.sw() == 0x6982)
				throw new SscdException("Security Conditions not satisfied (0x"+Integer.toHexString(rsp.sw())+")");
			else if(rsp.sw() == 0x6988)
				throw new SscdException("Secure Channel not available (0x"+Integer.toHexString(rsp.sw())+")");
			else
				throw new SscdException("Could not select ADF (0x"+Integer.toHexString(rsp.sw())+")");
		}
		
		// Any status other than 9000 has already thrown, so a successful call always returns
		// {0x90, 0x00}.
		byte[] sw = new byte[]{rsp.sw1(),rsp.sw2()};
		return sw;
	}

	@Override
	public byte[] readSerialNumber() throws SscdException, CardTerminalException 
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return readSerialNumber(cc);
		} 
		finally
		{
			releaseCardChannel();
		}
		
	}
	
	private byte[] readSerialNumber(CardChannel cc) throws CardTerminalException, SscdException
	{
		this.cardSerialNumberFromEfSn = this.getSn(cc);
		// Drops the last two bytes of the buffer; a 10-byte buffer leaves 8 bytes, which passes
		// authIasEcc's length check for reuse.
		this.cardSerialNumberFromEfSn = org.bouncycastle.util.Arrays.copyOfRange(cardSerialNumberFromEfSn, 0, cardSerialNumberFromEfSn.length-2);
		return this.cardSerialNumberFromEfSn;
	}
	
	/**
	 * Same wrapping as verifyUserPin, except that both failure kinds are also printed before being
	 * rethrown.
	 */
	@Override
	public boolean verifyUserPuk(byte[] puk) throws SscdException
	{
		try 
		{
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verifyUserPuk(cc, puk);
		} catch (SscdException e) 
		{
			e.printStackTrace();
			throw new SscdException("PUK verification failed. "+e.getMessage(),e.getSw());
		} 
		catch (CardTerminalException e) 
		{
			e.printStackTrace();
			throw new SscdException("PUK verification failed. "+e.getMessage());
		}
		finally
		{
			releaseCardChannel();
		}
	}
	
	/**
	 * The order is master file, then the generic ADF, then the PKI application, so that PUK_USER
	 * is resolved inside PKI. Select failures propagate, and only the final VERIFY's terminal
	 * errors turn into false.
	 */
	public boolean verifyUserPuk(CardChannel cc, byte[] puk) throws SscdException, CardTerminalException
	{
		byte[] rootFid = new byte[]{(byte)0x3F,0x00};
		//select MF
		CommandAPDU capdu = new ISOCommandAPDU((byte)0x00,
	   						(byte)0xA4,
	   						(byte)0x00,
	   						(byte)0x00,
	   						rootFid);
	   		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
	   		
	   		if(rsp.sw()!= 0x9000)
	   			throw new SscdException("Could not select root file "+rsp.sw());
	   		
	   		selectADF(cc);
	   		selectPki(cc);
	   		
	   		//send the puk
	   		capdu = new ISOCommandAPDU( (byte)0x00,(byte)0x20,(byte)0x00,ConstantsSscd.PUK_USER,puk);
	   	   	 
	   		try 
	   		{
	   			rsp = MWUtil.sendCommandAPDU(capdu, cc);
	   			if(rsp.sw() != 0x9000)
	   				throw new SscdException(rsp.sw());
	   			
	   			return true;
	   		} catch (InvalidCardChannelException | CardTerminalException e) 
	   		{
	   			e.printStackTrace();
	   		}
	   		
	   		return false;
	}
}
