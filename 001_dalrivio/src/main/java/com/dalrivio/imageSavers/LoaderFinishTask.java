/*
 * Computes the owner's result through its loader and assigns it before the owner's finished flag
 * is set; a null owner is rejected at construction.
 */
package com.dalrivio.imageSavers;

import java.util.Objects;

class LoaderFinishTask implements Runnable
{
    final BackgroundLoader owner;

    LoaderFinishTask(BackgroundLoader owner)
    {
        this.owner = Objects.requireNonNull(owner);
    }

    @Override
    public void run()
    {
        owner.result = owner.loader.computeResult();
        owner.finished = true;
    }
}
