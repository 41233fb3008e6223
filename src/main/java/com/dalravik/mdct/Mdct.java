/*
 * Computes a forward MDCT of n points by way of a complex FFT over n/4 points. initTables(n) must
 * run before forward, because it sets size and log2Size and fills the twiddle and bitReverse
 * tables that every later step reads. forward pre-rotates half a block into a scratch buffer.
 * transform then passes that buffer back and forth with a second one through the butterfly passes.
 * Last, forward post-rotates whichever array comes back into n spectrum values. forward is
 * synchronized because the two scratch buffers are shared fields.
 */
package com.dalravik.mdct;

class Mdct {
	int size;
	int log2Size;

	int[] bitReverse;

	float[] twiddle;

	float scale;

	/*
	 * Complex FFT core of the forward transform: a first butterfly pass, the
	 * radix stages and a bit-reversed recombination. Returns the array that
	 * holds the result.
	 */
	private float[] transform(float in[], float out[], int n, int n2, int n4, int n8) {
		// The first pass writes sums of the upper and lower halves to out[n4..n2) and rotated
		// differences to out[0..n4). trigInt walks down the first twiddle block from n2 in steps
		// of 4.
		for (int i = 0, upper = n4, lower = 0, trigInt = n2; i < n4; i += 2, upper += 2, lower += 2, trigInt -= 4) {
			float x0 = in[upper] - in[lower];
			float x1 = in[upper + 1] - in[lower + 1];

			out[n4 + i] = in[upper] + in[lower];
			out[n4 + i + 1] = in[upper + 1] + in[lower + 1];
			out[i] = (x0 * twiddle[trigInt - 4] + x1 * twiddle[trigInt - 3]);
			out[i + 1] = (x1 * twiddle[trigInt - 4] - x0 * twiddle[trigInt - 3]);
		}

		{
			// The swap lets the next pass read what was just written. Each swap changes which
			// array holds the result, so the caller must use the returned reference.
			float[] newIn = in;
			in = out;
			out = newIn;
		}

		// There are log2Size - 3 radix stages, so n = 16 gets a single stage. Each stage halves
		// the butterfly span innerEnd and doubles the twiddle stride.
		for (int stage = 0; stage < log2Size - 3; stage++) {
			int innerEnd = n >>> (stage + 2);
			int trigStep = 1 << (stage + 3);
			int start = n2 - 2;
			for (int k1 = 0, trigInt = 0; k1 < innerEnd >>> 2; k1 += 1, trigInt += trigStep) {
				int a = start;
				int b = a - (innerEnd >> 1);
				float cosine = twiddle[trigInt];
				float sine = twiddle[trigInt + 1];
				for (int l = 0; l < (2 << stage); l += 1) {
					float x2 = in[a] - in[b];
					float x3 = in[a + 1] - in[b + 1];

					out[a] = in[a] + in[b];
					out[a + 1] = in[a + 1] + in[b + 1];

					out[b] = x2 * cosine + x3 * sine;
					out[b + 1] = x3 * cosine - x2 * sine;

					a -= innerEnd;
					b -= innerEnd;
				}
				start -= 2;
			}
			{
				float[] newIn = in;
				in = out;
				out = newIn;
			}
		}

		// Recombination reads the bitReverse pairs and uses the third twiddle block, which starts
		// at index n. It fills out from both ends at once, with o1 rising and o2 falling, and
		// halves each value.
		for (int i = 0, bit = 0, o1 = 0, o2 = n2 - 1, trigInt = n; i < n8; i++, bit += 2, o1 += 2, o2 -= 2, trigInt += 2) {
			int k1 = bitReverse[bit];
			int k2 = bitReverse[bit + 1];

			float sum = in[k1] + in[k2 + 1];
			float diff0 = in[k1] - in[k2 + 1];

			float sum1 = in[k1 - 1] + in[k2];
			float diff1 = in[k1 - 1] - in[k2];

			float c = twiddle[trigInt];
			float s = twiddle[trigInt + 1];

			float result0 = diff0 * c;
			float result1 = c * sum1;
			float result2 = diff0 * s;
			float result3 = sum1 * s;

			out[o1] = (sum + result2 + result1) * 0.5f;
			out[o2] = (-diff1 + result3 - result0) * 0.5f;
			out[o1 + 1] = (diff1 + result3 - result0) * 0.5f;
			out[o2 - 1] = (sum - result2 - result1) * 0.5f;
		}

		return out;
	}

	void initTables(int n) {
		int n4 = n / 4;
		bitReverse = new int[n4];
		twiddle = new float[n + n4];
		this.log2Size = (int) (Math.rint(Math.log(n) / Math.log(2)));
		size = n;

		int n2 = n / 2;
		int n8 = n / 8;

		// Twiddle layout: [0, n2) holds cos and minus sin of 4*pi*i/n, and [n2, n) holds cos and
		// sin of (2i+1)*pi/(2n). The next loop adds n8 pairs at [n, n + n4).
		for (int i = 0; i < n4; i++) {
			double alpha = (Math.PI / n) * (4 * i);
			twiddle[i * 2] = (float) Math.cos(alpha);
			twiddle[i * 2 + 1] = (float) -Math.sin(alpha);
			double beta = (Math.PI / (2 * n)) * (2 * i + 1);
			twiddle[n2 + i * 2] = (float) Math.cos(beta);
			twiddle[n2 + 1 + i * 2] = (float) Math.sin(beta);
		}

		for (int i = 0; i < n8; i += 1) {
			double alpha = Math.PI / n * (4 * i + 2);
			twiddle[n2 + n2 + i * 2] = (float) Math.cos(alpha);
			twiddle[n2 + n2 + 1 + i * 2] = (float) -Math.sin(alpha);
		}

		// bit-reversed index pairs for the recombination step
		int mask = (1 << (log2Size - 1)) - 1;
		// k is i with its bits reversed over log2Size - 1 positions, stored with its masked
		// complement. For n = 16, i = 1 gives k = 4 and the pair (3, 4).
		int msb = 1 << (log2Size - 2);
		for (int i = 0; i < n8; i++) {
			int k = 0;
			for (int bit = 0; (msb >>> bit) != 0; bit += 1) {
				if (((msb >>> bit) & i) != 0) {
					k |= (1 << bit);
				}
			}
			bitReverse[i * 2] = (~k) & mask;
			bitReverse[i * 2 + 1] = k;
		}
		scale = 4.f / n;
	}

	float[] bufferA = new float[1024];
	float[] bufferB = new float[1024];

	synchronized void forward(float data[], float[] spectrum) {
		if (bufferA.length < (size / 2)) {
			bufferA = new float[(size / 2)];
		}
		if (bufferB.length < (size / 2)) {
			bufferB = new float[(size / 2)];
		}
		float[] a = bufferA;
		float[] b = bufferB;

		final int n = size;
		final int n2 = (n >>> 1);
		final int n4 = (n >>> 2);
		final int n8 = (n >>> 3);

		int ai = 0;
		int ct = n2;
		// Pre-rotation reads only data[0, n2): odd indices ascending here and even indices
		// descending in the next loop. Across both loops, ct uses up the first twiddle block from
		// the top.
		for (int bi = 1, k = 0; k < n8; k++, bi += 4, ai += 2, ct -= 2) {
			a[ai] = -data[bi + 2] * twiddle[ct - 1] - data[bi] * twiddle[ct - 2];
			a[ai + 1] = data[bi] * twiddle[ct - 1] - data[bi + 2] * twiddle[ct - 2];
		}

		for (int bi = n2 - 4, k = 0; k < n8; k++, bi -= 4, ai += 2, ct -= 2) {
			a[ai] = data[bi] * twiddle[ct - 1] + data[bi + 2] * twiddle[ct - 2];
			a[ai + 1] = data[bi] * twiddle[ct - 2] - data[bi + 2] * twiddle[ct - 1];
		}

		float[] x = transform(a, b, n, n2, n4, n8);

		// Post-rotation uses the second twiddle block and fills spectrum[0, n). Each k writes two
		// values on either side of n4 with opposite signs, and two on either side of n4 + n2 with
		// equal signs.
		for (int o1i = n4, o2i = n4 - 1, o3i = n4 + n2, o4i = n4 + n2 - 1, xii = 0, ci = n2, k = 0; k < n4;
				k++, o1i++, o2i--, o3i++, o4i--, xii += 2, ci += 2) {
			float re = x[xii];
			float im = x[xii + 1];
			float s = re * twiddle[ci + 1] - im * twiddle[ci];
			float c = -(re * twiddle[ci] + im * twiddle[ci + 1]);

			spectrum[o1i] = -s;
			spectrum[o2i] = s;
			spectrum[o3i] = c;
			spectrum[o4i] = c;
		}
	}
}
