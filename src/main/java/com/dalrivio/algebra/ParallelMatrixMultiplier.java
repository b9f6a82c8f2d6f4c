package com.dalrivio.algebra;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Block–tiled parallel matrix multiplier using its own {@link ExecutorService}.
 * <p>
 * This class computes large dense matrix products using:
 * <ul>
 *     <li><b>Tile size bounded to 32–256</b> for multi‑level blocking</li>
 *     <li><b>Static row partitioning</b> across available CPU cores</li>
 *     <li>Worker threads in a fixed thread pool</li>
 * </ul>
 * <p>
 * The tile size is computed once and cached; it depends on
 * <code>L2Cache (KB)</code>, which is taken as 256.
 * <p>
 * Formula used:
 * <pre>
 *     tile = max(32, min(256,
 *               floor(sqrt(L2Cache * 1024 / 3 / 8))
 *            ))
 * </pre>
 */
public class ParallelMatrixMultiplier {
	/**
	 * Cached adaptive tile size, computed lazily.
	 */
	private static int tileSize = -1;

	/**
	 * Shared thread pool with size = number of logical processors.
	 */
	private static final ExecutorService threadPool =
		Executors.newFixedThreadPool(AstroPixelProcessor.noProcAvailable, AstroPixelProcessor.threadFactory);

	/**
	 * Compute adaptive tile size based on the L2 cache size.
	 *
	 * @param maxProcessors number of CPU threads (not used in the formula)
	 * @param l2CacheKb     L2 cache size in KB
	 * @return recommended tile size (bounded to 32–256)
	 */
	private static int computeTileSize(int maxProcessors, int l2CacheKb)
	{
		// Dividing by 3 leaves room for three tiles of 8-byte doubles in L2.
		final long fraction = 3L;
		final long bytes_per_value = 8L;
		final int min_block = 32;
		final int max_block = 256;

		// Example: 256 KB gives 262144 / 3 / 8 = 10922, whose root is about 104.5, so tiles are
		// 104. Three 104×104 double tiles take about 253 KB.
		long usable = l2CacheKb * 1024L;
		int byL2 = (int) Math.floor(Math.sqrt(usable / fraction / bytes_per_value));

		return Math.max(min_block, Math.min(max_block, byL2));
	}

	/**
	 * Waits for all tasks and rethrows the first task failure once every task has finished.
	 */
	private static void awaitAll(List<Future<?>> futures)
	{
		Throwable failure = null;
		for (Future<?> f : futures) {
			try {
				f.get();
			} catch (ExecutionException e) {
				if (failure == null)
					failure = e.getCause();
			} catch (InterruptedException e) {
				for (Future<?> g : futures)
					g.cancel(true);
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while waiting for matrix tasks", e);
			}
		}
		if (failure instanceof RuntimeException)
			throw (RuntimeException) failure;
		if (failure instanceof Error)
			throw (Error) failure;
		if (failure != null)
			throw new IllegalStateException(failure);
	}

	/**
	 * Computes C = A^T * A.
	 * Uses {@link #tileSize} for cache-friendly blocking.
	 *
	 * @param A input matrix (N×M)
	 * @return symmetric Gram matrix C (M×M) = A^T * A
	 */
	public static double[][] transposeSelfProduct(double [][] A)
	{
		// Lazy initialization is unsynchronized, but concurrent first calls compute the same
		// value.
		if(tileSize == -1) {
			tileSize = computeTileSize(AstroPixelProcessor.noProcAvailable, 256);
		}
		final int N_rows = A.length;
		final int n_cols = A[0].length;
		double [][] Result  = new double[n_cols][n_cols];
		final int benchmarkThreads = AstroPixelProcessor.threadCount;
		// Output rows (columns of A) are split into contiguous ranges, and each task writes only
		// its own rows of Result. Example: 10 columns on 4 threads gives ranges of 3, 3, 3 and 1.
		final int rows_per_threads = (n_cols + benchmarkThreads - 1) / benchmarkThreads;
		List<Future<?>> futures = new ArrayList<>();
		for(int start=0; start<benchmarkThreads; start++)
		{
			final int rowstart=start*rows_per_threads;
			final int rowend = Math.min(n_cols,rowstart+rows_per_threads);
			if(rowstart >= rowend)
				continue;
			futures.add(threadPool.submit(() -> {
				for (int i = rowstart; i < rowend; i += tileSize)
					for (int k = 0; k < N_rows; k += tileSize)
						for (int j = 0; j < n_cols; j += tileSize) {
							int IMax = Math.min(i + tileSize, rowend);
							int KMax = Math.min(k + tileSize, N_rows);
							int JMax = Math.min(j + tileSize, n_cols);

							for (int ii = i; ii < IMax; ii++)
								for (int kk = k; kk < KMax; kk++) {
									double Aki = A[kk][ii];
									for (int jj = j; jj < JMax; jj++)
										Result[ii][jj] += Aki * A[kk][jj];
								}
						}
			}));
		}
		awaitAll(futures);
		return Result;
	}

	/**
	 * A^T*A into pre-allocated target.
	 * Identical to {@link #transposeSelfProduct(double[][])} but writes into
	 * a caller-provided matrix.
	 *
	 * @param A     input matrix (N×M)
	 * @param Result pre-allocated output matrix (M×M), must be pre-zeroed
	 */
	public static void transposeProductInto(double[][] A, double[][] Result)
	{
		if(tileSize == -1) {
			tileSize = computeTileSize(AstroPixelProcessor.noProcAvailable, 256);
		}
		final int N_rows = A.length;
		final int n_cols = A[0].length;
		final int benchmarkThreads = AstroPixelProcessor.threadCount;
		final int rows_per_threads = (n_cols + benchmarkThreads - 1) / benchmarkThreads;
		List<Future<?>> futures = new ArrayList<>();
		for(int start=0; start<benchmarkThreads; start++)
		{
			final int rowstart=start*rows_per_threads;
			final int rowend = Math.min(n_cols,rowstart+rows_per_threads);
			if(rowstart >= rowend)
				continue;
			futures.add(threadPool.submit(() -> {
				for (int i = rowstart; i < rowend; i += tileSize)
					for (int k = 0; k < N_rows; k += tileSize)
						for (int j = 0; j < n_cols; j += tileSize) {
							int IMax = Math.min(i + tileSize, rowend);
							int KMax = Math.min(k + tileSize, N_rows);
							int JMax = Math.min(j + tileSize, n_cols);

							for (int ii = i; ii < IMax; ii++)
								for (int kk = k; kk < KMax; kk++) {
									double Aki = A[kk][ii];
									for (int jj = j; jj < JMax; jj++)
										Result[ii][jj] += Aki * A[kk][jj];
								}
						}
			}));
		}
		awaitAll(futures);
	}

	/**
	 * Computes P * xExm^T * y.
	 *
	 * @param P input matrix (R X M)
	 * @param xExm input matrix (N X M)
	 * @param y input vector (N)
	 * @return result vector (R)
	 */
	public static double[] multiplyVectorWeighted(double [][] P, double [][] xExm,
												  double [] y)
	{
		if(tileSize == -1) {
			tileSize = computeTileSize(AstroPixelProcessor.noProcAvailable, 256);
		}
		final int N_rows = P.length;
		final int n_cols = P[0].length;
		final int BCols = xExm.length;
		double [] Result  = new double[N_rows];
		final int benchmarkThreads = AstroPixelProcessor.threadCount;
		final int rows_per_threads = (N_rows + benchmarkThreads - 1) / benchmarkThreads;
		List<Future<?>> futures = new ArrayList<>();
		for(int start=0; start<benchmarkThreads; start++)
		{
			final int rowstart=start*rows_per_threads;
			final int rowend = Math.min(N_rows,rowstart+rows_per_threads);
			if(rowstart >= rowend)
				continue;
			futures.add(threadPool.submit(() -> {
				// Each task has its own temp, so workers never share scratch space.
				double [] temp = new double[BCols];
				for (int i = rowstart; i < rowend; i += tileSize)
					for (int k = 0; k < n_cols; k += tileSize)
						for (int j = 0; j < BCols; j += tileSize) {
							int IMax = Math.min(i + tileSize, rowend);
							int KMax = Math.min(k + tileSize, n_cols);
							int JMax = Math.min(j + tileSize, BCols);

							for (int ii = i; ii < IMax; ii++) {
								for (int kk = k; kk < KMax; kk++) {
									double aik = P[ii][kk];
									for (int jj = j; jj < JMax; jj++)
										temp[jj] += aik * xExm[jj][kk];
								}
								// Each k tile's partial dot product is scaled by y and added right
								// away, and by linearity the tiles sum to the full result. temp is
								// reset so the next tile or row starts from zero.
								for (int jj = j; jj < JMax; jj++) {
									double xTokExMk = temp[jj] * y[jj];
									Result[ii] += xTokExMk;
									temp[jj] = 0;
								}
							}
						}
			}));
		}
		awaitAll(futures);
		return Result;
	}
	/**
	 * Multiply two matrices using multithreading and adaptive tiling.
	 *
	 * @param A matrix (n×m)
	 * @param B matrix (m×p)
	 * @return product C = A*B (n×p)
	 */
	public static double[][] multiply(double[][] A, double[][] B) {
		if (tileSize == -1)
			tileSize = computeTileSize(AstroPixelProcessor.noProcAvailable, 256);
		final int n = A.length;
		final int m = A[0].length;
		final int p = B[0].length;
		// Java zero-fills C, so the += accumulation starts from zero.
		double[][] C = new double[n][p];
		final int cores = AstroPixelProcessor.threadCount;
		final int rowsPerThread = (n + cores - 1) / cores;
		List<Future<?>> futures = new ArrayList<>();
		for (int id = 0; id < cores; id++) {
			final int rowStart = id * rowsPerThread;
			final int rowEnd   = Math.min(n, rowStart + rowsPerThread);
			if (rowStart >= rowEnd)
				continue;
			futures.add(threadPool.submit(() -> {
				for (int i0 = rowStart; i0 < rowEnd; i0 += tileSize)
					for (int k0 = 0; k0 < m; k0 += tileSize)
						for (int j0 = 0; j0 < p; j0 += tileSize) {
							int iMax = Math.min(i0 + tileSize, rowEnd);
							int kMax = Math.min(k0 + tileSize, m);
							int jMax = Math.min(j0 + tileSize, p);
							for (int i = i0; i < iMax; i++)
								for (int k = k0; k < kMax; k++) {
									double aik = A[i][k];
									for (int j = j0; j < jMax; j++)
										C[i][j] += aik * B[k][j];
								}
						}
			}));
		}
		awaitAll(futures);
		return C;
	}
}
