/*
 * Builds one elliptic curve and base point from fixed decimal constants into static fields,
 * derives the public point Q = d·G from a fixed private scalar, then signs and verifies a fixed
 * hash with it. generateSignature and checkSign both read the shared ecParams, so main must set it
 * before either is called. Both methods read the hash bytes in reverse order to form e, and they
 * use the pair s = (k·e + d·r) mod n and r = (k·G).x mod n. Intermediate values are printed as hex
 * throughout.
 */
package kz.gallavo.service;

import java.math.BigInteger;
import java.security.SecureRandom;

import kz.gov.pki.kalkan.crypto.params.ECDomainParameters;
import kz.gov.pki.kalkan.math.ec.ECAlgorithms;
import kz.gov.pki.kalkan.math.ec.ECConstants;
import kz.gov.pki.kalkan.math.ec.ECPoint;
import kz.gov.pki.kalkan.util.encoders.Hex;

public class Sample
{
	/**
	 * Static curve state that only main assigns; generateSignature and checkSign dereference
	 * ecParams and would throw NullPointerException if called before main has run.
	 */
	public static BigInteger mod_p;
	public static BigInteger mod_q;
	public static kz.gov.pki.kalkan.math.ec.ECCurve.Fp curve;
	public static ECDomainParameters ecParams;

	public static void main(String[] args)
	{
		Sample.mod_p = new BigInteger("115792089237316195423570985008687907853269984665640564039457584007913129639319");
		Sample.mod_q = new BigInteger("115792089237316195423570985008687907853073762908499243225378155805079068850323");
		// The curve is y² = x³ + a·x + b over the prime field mod_p, with a and b given as the
		// second and third arguments.
		Sample.curve = new kz.gov.pki.kalkan.math.ec.ECCurve.Fp(Sample.mod_p, new BigInteger("115792089237316195423570985008687907853269984665640564039457584007913129639316"), new BigInteger("166"));
		// The base point has x = 1, and mod_q is passed as its order n, so getN() below returns
		// mod_q.
		Sample.ecParams = new ECDomainParameters(
				Sample.curve,
				new kz.gov.pki.kalkan.math.ec.ECPoint.Fp(
						Sample.curve,
						new kz.gov.pki.kalkan.math.ec.ECFieldElement.Fp(Sample.curve.getQ(), new BigInteger("1")),
						new kz.gov.pki.kalkan.math.ec.ECFieldElement.Fp(Sample.curve.getQ(), new BigInteger("64033881142927202683649881450433473985931760268884941288852745803908878638612"))),
				Sample.mod_q);

		BigInteger n = ecParams.getN();

		BigInteger d = new BigInteger(Hex.decode("05412d501ac14e4b5ed946a4984e852ab7311ec5e68899b5ae928bbcb5e6320f"));


		ECPoint Q = ecParams.getG().multiply(d);

		// toByteArray is two's complement, so a coordinate whose top bit is set prints as 33 bytes
		// with a leading "00".
		System.out.println(new String(Hex.encode(Q.getX().toBigInteger().toByteArray())));
		System.out.println(new String(Hex.encode(Q.getY().toBigInteger().toByteArray())));

		byte[] hash = Hex.decode("fca815bfddb48c99b35f12febcd9322739ef7a8a1e3056cf4892d89d7fc97040");
		// The result is {r, s}, while checkSign takes s before r, hence the swapped indices on the
		// next call.
		BigInteger[] signs = generateSignature(hash, d);

		System.out.println("result 0: "+checkSign(hash, signs[1], signs[0], Q));


		System.out.println("mod_p: "+new String(Hex.encode(Sample.mod_p.toByteArray())));
		System.out.println("mod_q: "+new String(Hex.encode(Sample.mod_q.toByteArray())));
		System.out.println("A: "+new String(Hex.encode(Sample.curve.getA().toBigInteger().toByteArray())));
		System.out.println("B: "+new String(Hex.encode(Sample.curve.getB().toBigInteger().toByteArray())));
		System.out.println("n: "+new String(Hex.encode(n.toByteArray())));


		// Signum 1 makes new BigInteger read these bytes as unsigned, so a leading byte of 0x80 or
		// above still gives a positive value.
		byte[] r = Hex.decode("25a530b7da6c97d4d247db15fdabd4ea36d6f0abc83b67a0f12bad8b5f77b985");
		byte[] s = Hex.decode("0a075346610e9ab84d9369a6445c7b15667031da109b0d2e10459e80168766f2");

		System.out.println("result 5: "+checkSign(hash, new BigInteger(1, s), new BigInteger(1, r), Q));
	}

	public static boolean checkSign(byte[] hash, BigInteger s, BigInteger r, ECPoint Q)
	{
		boolean ret = false;

		// the hash is interpreted in reversed byte order
		byte[] mRev = new byte[hash.length];
		for (int e = 0; e != mRev.length; e++)
			mRev[e] = hash[mRev.length - 1 - e];

		System.out.println("hash: "+UtilCM.array2hex(mRev));
		System.out.println("r: "+UtilCM.array2hex(r.toByteArray()));
		System.out.println("s: "+UtilCM.array2hex(s.toByteArray()));
		System.out.println("Qx: "+UtilCM.array2hex(Q.getX().toBigInteger().toByteArray()));
		System.out.println("Qy: "+UtilCM.array2hex(Q.getY().toBigInteger().toByteArray()));

		// With the bytes reversed, e is the original hash read as a little-endian unsigned number;
		// for example, hash {0x01, 0x02} gives e = 0x0201.
		BigInteger e = new BigInteger(1, mRev);
		BigInteger n = ecParams.getN();

		// Values of r or s outside [1, n-1] skip the check, and the method returns false.
		if (r.compareTo(ECConstants.ONE) >= 0
				&& r.compareTo(n) < 0
				&& s.compareTo(ECConstants.ONE) >= 0
				&& s.compareTo(n) < 0)
		{
			// modInverse throws ArithmeticException when e mod n is 0, because no inverse exists.
			BigInteger v = e.modInverse(n);

			// Since s = k·e + d·r, z1·G + z2·Q = (s − r·d)·e⁻¹·G = k·G, so the x-coordinate of the
			// sum reduced mod n gives back r for a matching signature.
			BigInteger z1 = s.multiply(v).mod(n);
			BigInteger z2 = (n.subtract(r)).multiply(v).mod(n);

			ECPoint G = ecParams.getG();
			ECPoint point = ECAlgorithms.sumOfTwoMultiplies(G, z1, Q, z2);
			BigInteger R = point.getX().toBigInteger().mod(n);
			ret = R.equals(r);
		}

		return ret;
	}

	public static BigInteger[] generateSignature(byte[] message, BigInteger key)
	{
		byte[] mRev = new byte[message.length];
		SecureRandom random = new SecureRandom();

		// the message is interpreted in reversed byte order
		for (int e = 0; e != mRev.length; e++)
			mRev[e] = message[mRev.length - 1 - e];

		BigInteger e = new BigInteger(1, mRev);
		BigInteger n = ecParams.getN();

		BigInteger r = null;
		BigInteger s = null;
		// The outer loop restarts with a fresh k when s comes out 0, and the inner loop redraws k
		// when it is out of range or gives r = 0.
		while (true)
		{
			BigInteger k = null;
			while (true)
			{
				// random k in the range [1, n-1]
				k = new BigInteger(n.bitLength(), random);

				// new BigInteger(bitLength, random) is uniform over [0, 2^bitLength), which can
				// exceed n, so out-of-range draws are rejected rather than reduced, keeping k in
				// [1, n-1].
				if (k.equals(ECConstants.ZERO) || k.compareTo(n) >= 0)
					continue;

				System.out.println("P.x: "+new String(Hex.encode(ecParams.getG().getX().toBigInteger().toByteArray())));
				System.out.println("P.y: "+new String(Hex.encode(ecParams.getG().getY().toBigInteger().toByteArray())));

				ECPoint point = ecParams.getG().multiply(k);

				System.out.println("C.x: "+new String(Hex.encode(point.getX().toBigInteger().toByteArray())));
				System.out.println("C.y: "+new String(Hex.encode(point.getY().toBigInteger().toByteArray())));

				BigInteger x = point.getX().toBigInteger();
				r = x.mod(n);
				System.out.println("r: "+new String(Hex.encode(r.toByteArray())));

				if (!r.equals(ECConstants.ZERO))
					break;
			}

			System.out.println("e: "+new String(Hex.encode(e.toByteArray())));
			BigInteger z1 = k.multiply(e);
			System.out.println("x: "+new String(Hex.encode(r.toByteArray())));
			BigInteger z2 = key.multiply(r);
			// s = (k·e + d·r) mod n; the products are left unreduced until this final mod.
			s = (z1.add(z2)).mod(n);
			System.out.println("s: "+new String(Hex.encode(s.toByteArray())));

			if (!s.equals(ECConstants.ZERO))
				break;
		}

		return new BigInteger[] {r, s};
	}
}
